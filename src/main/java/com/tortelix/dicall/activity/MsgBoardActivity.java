/*
 * Shows a paged message board fetched from the server, lets a logged-in user post a message and
 * lets an admin delete one by long press. Every request sends userid, a timestamp and a token
 * signed from both, and each response is read the same way. A "code" above 0 means success, "des"
 * is a text to show, and the local value -999 means no JSON could be parsed, which is reported as
 * a network error. Paging state lives in pageNum: onRefresh sets it to 0, onLoadMore raises it,
 * and loadMessages lowers it again when a later page fails. The list response also sets adminMode,
 * which enables the delete path from long press to confirmDelete to deleteMessage.
 */
package com.tortelix.dicall.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.alibaba.fastjson.JSON;
import com.tortelix.dicall.R;
import com.tortelix.dicall.adapter.MsgBoardAdapter;
import com.tortelix.dicall.bean.MsgBoardInfo;
import com.tortelix.dicall.util.HttpCallback;
import com.tortelix.dicall.util.HttpPoster;
import com.tortelix.dicall.util.RequestSigner;
import com.tortelix.dicall.util.UiUtils;
import com.tortelix.dicall.view.popupwindow.ReplyDialogFragment;
import com.tortelix.dicall.view.xlist.XListViewByAutoLoad;
import com.hjq.toast.ToastUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MsgBoardActivity extends BaseActivity implements XListViewByAutoLoad.IXListViewListener {
    private MsgBoardAdapter adapter;
    private List<MsgBoardInfo> msgList;
    private XListViewByAutoLoad listView;
    /**
     * pageNum is the zero-based page last requested. selectedPosition is the adapter index picked
     * by long press and later read by deleteMessage. adminMode stays 0 until a list response sets
     * it, and only the value 1 allows deleting.
     */
    private int pageNum = 0, selectedPosition, adminMode = 0;


    private void findById() {
        toolbar_title.setText(R.string.my_message);
        toolbar_iv_right.setImageResource(R.drawable.vc_toolbar_forward);
        toolbar_iv_right.setVisibility(View.VISIBLE);
        toolbar_iv_left.setVisibility(View.VISIBLE);
        listView = (XListViewByAutoLoad) findViewById(R.id.lv_list);
        listView.setXListViewListener(this);
        // Load-more stays off until a page has arrived, so the list cannot request page 1 before
        // page 0.
        listView.setPullLoadEnable(false);
        // msgList is still null at this point; the adapter receives rows later through setList.
        adapter = new MsgBoardAdapter(mContext, msgList);
        listView.setAdapter(adapter);
    }

    private void sendMessage(final String content) {
        final long timeStamp = new Date().getTime();
        Map<String, String> map = new HashMap<String, String>();
        map.put("userid", "" + mUserId);
        map.put("timestamp", "" + timeStamp);
        map.put("token", RequestSigner.signRequest(mUserId, timeStamp));
        map.put("content", content);

        HttpPoster.post(mContext, "DCAddMessage.ashx",
                map, new HttpCallback() {

                    @Override
                    public void onResult(String result) {
                        JSONObject jsonObject;
                        String des = "";
                        int code = -999;
                        try {
                            jsonObject = new JSONObject(result);
                            // A response without "code" counts as success, since the default is 1.
                            code = jsonObject.optInt("code", 1);
                            des = jsonObject.optString("des");
                            if (code > 0) {
                                // On success the server returns the stored message, which is put
                                // at the top of the list without a reload.
                                MsgBoardInfo info = JSON.parseObject(jsonObject.optString("result"), MsgBoardInfo.class);
                                adapter.insertItem(0, info);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // On failure the server's text is shown if there is one, plus the network
                        // message when the body could not be parsed and code is still -999.
                        if (code <= 0) {
                            if (!TextUtils.isEmpty(des)) {
                                ToastUtils.show(des);
                            }
                            if (code == -999) {
                                ToastUtils.show(R.string.no_network);
                            }
                        }
                    }

                });
    }

    private void onClickListener() {
        toolbar_iv_right.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Posting needs a logged-in user; otherwise the login prompt opens and no dialog
                // appears.
                if (mUserId <= 0) {
                    UiUtils.promptLogin(mContext);
                    return;
                }

                ReplyDialogFragment replyDialogFragment = new ReplyDialogFragment();
                // The dialog starts with empty text, and its reply callback sends whatever the
                // user entered.
                replyDialogFragment.setup(mContext, "", new ReplyDialogFragment.OnReplyListener() {

                    @Override
                    public void onReply(String content) {
                        sendMessage(content);
                    }

                });

                replyDialogFragment.show(getSupportFragmentManager(), "reply");


            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the list header, so item indexes are shifted by one
                if (adminMode == 1) {
                    if (position > 0) {
                        selectedPosition = position - 1;
                        confirmDelete();
                    }
                }
                // Returns true in every case, so the long press is consumed even when nothing is
                // deleted.
                return true;
            }

        });
    }

    /**
     * The row's record id is read here and removed by that id when the response arrives, whatever
     * the list holds by then.
     */
    private void deleteMessage() {
        final int recId = adapter.getList().get(selectedPosition).getRecID();
        final long timeStamp = new Date().getTime();
        Map<String, String> map = new HashMap<String, String>();
        map.put("userid", "" + mUserId);
        map.put("timestamp", "" + timeStamp);
        map.put("token", RequestSigner.signRequest(mUserId, timeStamp));
        // Only the record id is sent; the list position stays local.
        map.put("recid", "" + recId);

        HttpPoster.post(mContext, "DCDelMsgAdmin.ashx",
                map, new HttpCallback() {

                    @Override
                    public void onResult(String result) {
                        JSONObject jsonObject;
                        String des = "";
                        int code = -999;
                        try {
                            jsonObject = new JSONObject(result);
                            code = jsonObject.optInt("code", 1);
                            des = jsonObject.optString("des");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (code > 0) {
                            adapter.removeItem(recId);
                        }
                        // Unlike the other handlers, this one shows the server's text on success
                        // as well.
                        if (!TextUtils.isEmpty(des)) {
                            ToastUtils.show(des);
                        }
                        if (code == -999) {
                            ToastUtils.show(R.string.no_network);
                        }
                    }

                });
    }

    private void loadMessages() {

        final long timeStamp = new Date().getTime();
        Map<String, String> map = new HashMap<String, String>();
        map.put("userid", "" + mUserId);
        map.put("timestamp", "" + timeStamp);
        map.put("token", RequestSigner.signRequest(mUserId, timeStamp));
        // The zero-based page index is sent as "pagenum".
        map.put("pagenum", "" + pageNum);
        // The page asked for, kept for the response: a refresh may reset pageNum meanwhile.
        final int page = pageNum;

        HttpPoster.post(mContext, "DCGetMessageList.ashx",
                map, new HttpCallback() {

                    @Override
                    public void onResult(String result) {
                        JSONObject jsonObject;
                        String des = "";
                        int code = -999;
                        try {
                            jsonObject = new JSONObject(result);
                            code = jsonObject.optInt("code", 1);
                            des = jsonObject.optString("des");

                            // "ext" tells whether the user may delete messages
                            if (adminMode == 0) {
                                // Read only while adminMode is still 0, so once it has a nonzero
                                // value later responses cannot reset it. A missing "ext" yields 0.
                                adminMode = jsonObject.optInt("ext");
                            }

                            if (code > 0) {
                                // msgList is replaced only on success; the adapter receives it
                                // further below.
                                msgList = JSON.parseArray(jsonObject.optString("result"), MsgBoardInfo.class);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            if (code > 0) {
                                // Page 0 replaces the adapter's list and ends the pull-to-refresh,
                                // while later pages are appended and end the load-more indicator.
                                if (page == 0) {
                                    adapter.setList(msgList);
                                    listView.stopRefresh();
                                } else {
                                    adapter.appendList(msgList);
                                    listView.stopLoadMore();
                                }

                                // After any successful page, more pages may be loaded, so
                                // load-more is enabled again.
                                listView.setPullLoadEnable(true);
                            } else {
                                if (!TextUtils.isEmpty(des)) {
                                    ToastUtils.show(des);
                                }
                                if (code == -999) {
                                    ToastUtils.show(R.string.no_network);
                                }

                                listView.setPullLoadEnable(false);

                                // A failed later page undoes the increment from onLoadMore. For
                                // example, if page 3 fails, pageNum goes from 3 back to 2, and the
                                // next load-more asks for page 3 again.
                                if (page > 0) {
                                    pageNum--;
                                } else {
                                    // On page 0, only code 0 empties the list; a parse failure
                                    // (-999) or a negative code keeps the rows already shown.
                                    if (code == 0) {
                                        adapter.setList(null);
                                    }
                                }

                                // Both are stopped, since a refresh may have started while a
                                // load-more was pending.
                                listView.stopRefresh();
                                listView.stopLoadMore();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                });
    }

    private void confirmDelete() {
        // deleteMessage runs only from the positive button, after the dialog is dismissed; cancel
        // just closes it.
        AlertDialog.Builder builder = UiUtils.createAlertDialogBuilder(mContext);
        builder.setMessage(R.string.confirm_to_delete)
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                                deleteMessage();
                            }

                        })
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_msgboard);
        findById();

        onClickListener();

        // The first load on creation asks for page 0.
        loadMessages();
    }

    @Override
    public void onRefresh() {
        // Load-more is switched off during a refresh and switched back on only by a successful
        // response.
        listView.setPullLoadEnable(false);
        pageNum = 0;
        loadMessages();
    }

    @Override
    public void onLoadMore() {
        // Raised before the request so loadMessages asks for the next page; lowered again if that
        // page fails.
        pageNum++;
        loadMessages();
    }

}
