/*
 * Loads the VIP packages when the screen opens, shows them as rows of title, price and summary,
 * and orders the package that is tapped. Both requests carry the signed user id, timestamp and
 * token from signedParams. Both answers go through readAnswer, which returns the parsed JSON only
 * for a positive code and toasts otherwise. vipList is replaced by the parsed list, and a tap
 * indexes it by row position, so rows and list entries must stay in the same order. An order's
 * answer holds the payment details that are handed to WeChatPay.
 */
package com.tortelix.dicall.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.alibaba.fastjson.JSON;
import com.hjq.toast.ToastUtils;
import com.tortelix.dicall.R;
import com.tortelix.dicall.bean.PayInfo;
import com.tortelix.dicall.bean.VipBuyInfo;
import com.tortelix.dicall.pay.WeChatPay;
import com.tortelix.dicall.util.HttpCallback;
import com.tortelix.dicall.util.HttpPoster;
import com.tortelix.dicall.util.RequestSigner;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Lists the server's VIP packages; tapping one orders it and pays through WeChat.
 */
public class VipCenterActivity extends BaseActivity {
    private ListView listView;
    private List<VipBuyInfo> vipList = new ArrayList<>();

    /**
     * Each call gets a new timestamp and a new mutable map, so order can add vipid without
     * touching any other request.
     */
    private Map<String, String> signedParams() {
        long timeStamp = new Date().getTime();
        Map<String, String> map = new HashMap<String, String>();
        map.put("userid", "" + mUserId);
        map.put("timestamp", "" + timeStamp);
        map.put("token", RequestSigner.signRequest(mUserId, timeStamp));
        return map;
    }

    /**
     * Reads the answer's code and shows its des on failure; -999 means it could not be read.
     */
    private JSONObject readAnswer(String result) {
        int code = -999;
        String des = "";
        try {
            JSONObject jsonObject = new JSONObject(result);
            // An answer without a code counts as 1, which is a success.
            code = jsonObject.optInt("code", 1);
            des = jsonObject.optString("des");
            if (code > 0) {
                return jsonObject;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only an unreadable answer gives the generic failure toast. A readable failure shows des,
        // or nothing when des is empty.
        if (code == -999) {
            ToastUtils.show(R.string.request_failed);
        } else if (!TextUtils.isEmpty(des)) {
            ToastUtils.show(des);
        }
        return null;
    }

    private void loadVipList() {
        HttpPoster.post(mContext, "DCGetVipList.ashx", signedParams(), new HttpCallback() {

            @Override
            public void onResult(String result) {
                JSONObject jsonObject = readAnswer(result);
                if (jsonObject == null) {
                    return;
                }
                // The packages arrive as a JSON string inside result and fastjson parses them into
                // beans. The rows are built in the same order, and onItemClick relies on that.
                vipList = JSON.parseArray(jsonObject.optString("result"), VipBuyInfo.class);
                List<Map<String, String>> rows = new ArrayList<>();
                for (VipBuyInfo info : vipList) {
                    Map<String, String> row = new HashMap<>();
                    row.put("title", info.getVipTitle());
                    row.put("price", info.getVipPrice());
                    row.put("summary", info.getVipSummary());
                    rows.add(row);
                }
                // Each map key matches the view id at the same index: title, price, summary.
                listView.setAdapter(new SimpleAdapter(mContext, rows, R.layout.item_vip,
                        new String[]{"title", "price", "summary"},
                        new int[]{R.id.tv_vip_title, R.id.tv_vip_price, R.id.tv_vip_summary}));
            }
        });
    }

    private void order(VipBuyInfo info) {
        Map<String, String> map = signedParams();
        map.put("vipid", info.getVipID());
        HttpPoster.post(mContext, "DCVipOrder.ashx", map, new HttpCallback() {

            @Override
            public void onResult(String result) {
                JSONObject jsonObject = readAnswer(result);
                if (jsonObject == null) {
                    return;
                }
                PayInfo payInfo = JSON.parseObject(jsonObject.optString("result"), PayInfo.class);
                // The last argument is true only when the order's credit field equals 1.
                new WeChatPay(VipCenterActivity.this, payInfo.getWXPartner(), payInfo.getWXKey(), payInfo.getTitle(),
                        payInfo.getOrderID(), payInfo.getMoney(), payInfo.getCredit() == 1).pay();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip_center);
        toolbar_title.setText(R.string.open_vip);
        toolbar_iv_left.setVisibility(View.VISIBLE);
        listView = (ListView) findViewById(R.id.lv_vip);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list has no header rows, so position is the index into vipList.
                order(vipList.get(position));
            }
        });
        loadVipList();
    }
}
