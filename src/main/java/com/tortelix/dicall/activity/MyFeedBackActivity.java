/*
 * Shows the signed-in user's own feedback entries in one unpaged list, reusing the message-board
 * adapter and item type. loadFeedback fetches them in onCreate and again whenever the advice
 * screen opened from the toolbar returns RESULT_OK for request code 102. Responses follow the same
 * code rules as the other screens. A code above 0 replaces the list, 0 clears it, and -999
 * (nothing parsed) shows the network toast.
 */
package com.tortelix.dicall.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.tortelix.dicall.R;
import com.tortelix.dicall.adapter.MsgBoardAdapter;
import com.tortelix.dicall.bean.MsgBoardInfo;
import com.tortelix.dicall.util.HttpCallback;
import com.tortelix.dicall.util.HttpPoster;
import com.tortelix.dicall.util.RequestSigner;
import com.hjq.toast.ToastUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MyFeedBackActivity extends BaseActivity {
    private ListView listView;
    private MsgBoardAdapter adapter;
    /**
     * Last list parsed from the server; it is null until the first success, and the adapter is
     * built with that null value.
     */
    private List<MsgBoardInfo> feedbackList;

    private void loadFeedback() {

        final long timeStamp = new Date().getTime();
        Map<String, String> map = new HashMap<String, String>();
        map.put("userid", "" + mUserId);
        map.put("timestamp", "" + timeStamp);
        map.put("token", RequestSigner.signRequest(mUserId, timeStamp));

        HttpPoster.post(mContext, "DCGetMyAdvice.ashx",
                map, new HttpCallback() {

                    @Override
                    public void onResult(String result) {
                        JSONObject jsonObject;
                        String des = "";
                        int code = -999;
                        try {
                            jsonObject = new JSONObject(result);
                            // A missing "code" defaults to 1 and is treated as success.
                            code = jsonObject.optInt("code", 1);
                            des = jsonObject.optString("des");

                            if (code > 0) {
                                feedbackList = JSON.parseArray(jsonObject.optString("result"), MsgBoardInfo.class);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            if (code > 0) {
                                // The whole list is replaced each time, since this request has no
                                // paging.
                                adapter.setList(feedbackList);
                            } else {
                                if (!TextUtils.isEmpty(des)) {
                                    ToastUtils.show(des);
                                }
                                if (code == -999) {
                                    ToastUtils.show(R.string.no_network);
                                }
                                // Only code 0 empties the list; any other failure keeps the rows
                                // already shown.
                                if (code == 0) {
                                    adapter.setList(null);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                });
    }

    private void findById() {
        toolbar_title.setText(R.string.my_advice);
        toolbar_iv_right.setImageResource(R.drawable.vc_toolbar_forward);
        toolbar_iv_right.setVisibility(View.VISIBLE);
        toolbar_iv_left.setVisibility(View.VISIBLE);
        listView = (ListView) findViewById(R.id.lv_list_feedback);
        adapter = new MsgBoardAdapter(mContext, feedbackList);
        listView.setAdapter(adapter);
    }

    private void onClickListener() {
        toolbar_iv_right.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, AdviceActivity.class);
                // Request code 102 links this launch to the check in onActivityResult.
                startActivityForResult(intent, 102);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Reloads only when the advice screen reports RESULT_OK; a cancelled screen leaves the
        // list as it is.
        if (requestCode == 102 && resultCode == RESULT_OK) {
            loadFeedback();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myfeedback);

        findById();
        onClickListener();
        // The first fetch runs once the adapter exists, since the callback writes into it.
        loadFeedback();
    }

}
