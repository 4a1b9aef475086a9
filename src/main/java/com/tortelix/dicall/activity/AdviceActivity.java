/*
 * Sends the text typed on the feedback screen to the server as a signed request and handles the
 * answer in one callback. sendAdvice builds the parameters from the user id read by BaseActivity,
 * a fresh millisecond timestamp and the token RequestSigner makes from those two. HttpPoster then
 * posts them to DCAddAdvice.ashx. A non-empty des in the answer is toasted, and a positive code
 * closes the screen.
 */
package com.tortelix.dicall.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.hjq.toast.ToastUtils;
import com.tortelix.dicall.R;
import com.tortelix.dicall.util.HttpCallback;
import com.tortelix.dicall.util.HttpPoster;
import com.tortelix.dicall.util.RequestSigner;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Feedback form. The "intent_type" extra is sent as the feedback's type; on success the screen
 * returns RESULT_OK.
 */
public class AdviceActivity extends BaseActivity {
    private EditText contentEdit;

    /**
     * The timestamp and token must come from the same moment, since the token is signed over the
     * user id and this timestamp. Content is trimmed, so text of only spaces is sent as an empty
     * string.
     */
    private void sendAdvice() {
        final long timeStamp = new Date().getTime();
        Map<String, String> map = new HashMap<String, String>();
        map.put("userid", "" + mUserId);
        map.put("timestamp", "" + timeStamp);
        map.put("token", RequestSigner.signRequest(mUserId, timeStamp));
        map.put("content", contentEdit.getText().toString().trim());
        map.put("type", "" + getIntent().getIntExtra("intent_type", 0));

        HttpPoster.post(mContext, "DCAddAdvice.ashx", map, new HttpCallback() {

            @Override
            public void onResult(String result) {
                String des = "";
                // -999 survives only when the answer cannot be parsed as JSON. A parsed answer
                // with no code counts as 1, which is a success.
                int code = -999;
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    code = jsonObject.optInt("code", 1);
                    des = jsonObject.optString("des");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (!TextUtils.isEmpty(des)) {
                    ToastUtils.show(des);
                }
                // A code of 0, or a negative other than -999, keeps the screen open and shows only
                // des.
                if (code > 0) {
                    setResult(RESULT_OK);
                    finish();
                } else if (code == -999) {
                    ToastUtils.show(R.string.no_network);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advice);
        toolbar_title.setText(R.string.my_advice);
        toolbar_iv_left.setVisibility(View.VISIBLE);
        contentEdit = (EditText) findViewById(R.id.et_content);
        ((TextView) findViewById(R.id.tv_submit)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendAdvice();
            }
        });
    }
}
