/*
 * Account page that, on each onResume, either fetches the user's phone and remaining count from
 * the server when mUserId is above 0, or hides the account views and shows a login link. The same
 * set of views is switched by three paths: loadMyInfo on success, onResume when logged out, and
 * the logout dialog. That set is the info container, advice row and logout row, shown with the
 * login link hidden, or the reverse. The sound switch is a local boolean loaded from settings in
 * onCreate, drawn by updateToggleIcon and saved on each tap. The remaining rows open help,
 * sharing, store rating, advice, rules and the VIP center.
 */
package com.tortelix.dicall.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.tortelix.dicall.R;
import com.tortelix.dicall.application.AppConstants;
import com.tortelix.dicall.application.MyApplication;
import com.tortelix.dicall.bean.MyInfo;
import com.tortelix.dicall.util.HttpCallback;
import com.tortelix.dicall.util.HttpPoster;
import com.tortelix.dicall.util.RequestSigner;
import com.tortelix.dicall.util.UiUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MyInfoActivity extends BaseActivity {
    private LinearLayout infoContainer;
    private RelativeLayout helpItem, shareItem, rateItem, adviceItem, ruleItem, soundItem, logoutItem;
    private ImageView toggleIcon;
    private MyInfo myInfo;
    private TextView loginText, phoneText, timesText, vipText, versionText;
    /**
     * Mirrors the sound setting; it is true when nothing has been stored yet.
     */
    private boolean soundOn;

    private void findById() {
        infoContainer = (LinearLayout) findViewById(R.id.ll_info_container);
        helpItem = (RelativeLayout) findViewById(R.id.rl_help);
        shareItem = (RelativeLayout) findViewById(R.id.rl_share);
        rateItem = (RelativeLayout) findViewById(R.id.rl_rate);
        adviceItem = (RelativeLayout) findViewById(R.id.rl_advice);
        ruleItem = (RelativeLayout) findViewById(R.id.rl_rule);

        soundItem = (RelativeLayout) findViewById(R.id.rl_sound);
        logoutItem = (RelativeLayout) findViewById(R.id.rl_logout);

        loginText = (TextView) findViewById(R.id.tv_login);
        phoneText = (TextView) findViewById(R.id.tv_phone);
        timesText = (TextView) findViewById(R.id.tv_times);
        vipText = (TextView) findViewById(R.id.tv_vip);
        versionText = (TextView) findViewById(R.id.tv_app_version);
        toggleIcon = (ImageView) findViewById(R.id.iv_toggle);

        // Keep the header content below the translucent status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            infoContainer.setPadding(0, UiUtils.getStatusBarHeight(this), 0, 0);
        }
        // Shows the installed app's version name.
        versionText.setText(UiUtils.getAppVersionName(mContext));
    }

    private void loadMyInfo() {
        final long timeStamp = new Date().getTime();
        Map<String, String> map = new HashMap<String, String>();
        map.put("userid", "" + mUserId);
        map.put("timestamp", "" + timeStamp);
        map.put("token", RequestSigner.signRequest(mUserId, timeStamp));

        HttpPoster.post(mContext, "DCGetMeCount.ashx",
                map, new HttpCallback() {

                    @Override
                    public void onResult(String result) {
                        JSONObject jsonObject;
                        int code = -999;
                        try {
                            jsonObject = new JSONObject(result);
                            code = jsonObject.optInt("code", 1);
                            // myInfo is parsed whatever the code, but it is only read below when
                            // code is above 0.
                            myInfo = JSON.parseObject(jsonObject.optString("result"), MyInfo.class);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // On failure this screen shows no message and leaves the views as they
                        // are; so does a late answer after logout.
                        if (code > 0 && mUserId > 0) {
                            // Any exception while filling the views is printed, and the views
                            // after the failing step stay as they were.
                            try {
                                infoContainer.setVisibility(View.VISIBLE);
                                adviceItem.setVisibility(View.VISIBLE);
                                logoutItem.setVisibility(View.VISIBLE);

                                loginText.setVisibility(View.GONE);

                                // A phone number from the server is shown and saved under
                                // "key_phone". If the server sends none, mPhoneNum is shown
                                // instead.
                                if (!TextUtils.isEmpty(myInfo.getPhone())) {
                                    phoneText.setText(myInfo.getPhone());
                                    mPreferences_userinfo.edit().putString("key_phone", myInfo.getPhone()).commit();
                                } else {
                                    phoneText.setText(mPhoneNum);
                                }
                                // The remaining count from getTimesNow is formatted into the
                                // my_remaining_count string.
                                timesText.setText(mContext.getResources().getString(R.string.my_remaining_count, myInfo.getTimesNow()));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }

    private void updateToggleIcon() {
        if (soundOn) {
            toggleIcon.setImageResource(R.drawable.vc_toggle_on);
        } else {
            toggleIcon.setImageResource(R.drawable.vc_toggle_off);
        }
    }

    private void onClickListener() {
        vipText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The VIP center needs a logged-in user; otherwise the login prompt opens.
                if (mUserId <= 0) {
                    UiUtils.promptLogin(mContext);
                    return;
                }
                Intent intent = new Intent(mContext, VipCenterActivity.class);
                startActivity(intent);
            }
        });
        helpItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, HelpAndFeedbackActivity.class);
                // The help page address is passed to the help screen in "intent_url".
                intent.putExtra("intent_url", "http://help.app.example/help.html");
                startActivity(intent);
            }
        });
        shareItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Builds a plain-text share of the fixed share content, with the app name as
                // subject. The chooser lets the user pick the target app each time.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, getResources()
                        .getString(R.string.app_name));
                intent.putExtra(Intent.EXTRA_TEXT, AppConstants.SHARE_CONTENT);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(Intent.createChooser(intent, getResources()
                        .getString(R.string.share_title)));
            }
        });
        rateItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // If no app handles the market URI, startActivity throws, and the catch keeps the
                // tap from crashing.
                try {
                    Uri uri = Uri.parse("market://details?id=" + getPackageName());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        adviceItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, AdviceActivity.class);
                // Passes intent_type 1 to the advice screen, an extra that MyFeedBackActivity does
                // not set.
                intent.putExtra("intent_type", 1);
                startActivity(intent);
            }
        });
        ruleItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, WebViewActivity.class);
                intent.putExtra("intent_url", "http://rules.app.example/rule.html");
                startActivity(intent);
            }
        });
        soundItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Flips, redraws, then persists the value; commit writes the setting
                // synchronously.
                soundOn = !soundOn;
                updateToggleIcon();
                mPreferences_setting.edit().putBoolean(AppConstants.KEY_SOUND, soundOn).commit();
            }
        });
        logoutItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showLogoutDialog();
            }
        });
        loginText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, LoginActivity.class);
                startActivity(intent);
            }
        });
    }

    private void showLogoutDialog() {
        AlertDialog.Builder builder = UiUtils.createAlertDialogBuilder(mContext);
        builder.setMessage(R.string.confirm_to_logout_myinfo)
                .setTitle(R.string.notice)
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                                // Clears the stored user info, then sets mUserId to 0. A
                                // loadMyInfo answer still in flight is then ignored, and the next
                                // onResume shows the logged-out state.
                                MyApplication.getInstance().clearUserInfo();

                                mUserId = 0;

                                // The dial screen's call log is reloaded only if that screen
                                // currently exists.
                                if (DialActivity.getInstance() != null) {
                                    DialActivity.getInstance().loadCallLog();
                                }

                                // Switches to the same logged-out layout that onResume sets.
                                infoContainer.setVisibility(View.GONE);
                                logoutItem.setVisibility(View.GONE);
                                adviceItem.setVisibility(View.GONE);
                                loginText.setVisibility(View.VISIBLE);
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
        // mIsStatusBar is cleared before the layout is set; findById then pads the header by the
        // status bar height.
        mIsStatusBar = false;
        setContentView(R.layout.activity_myinfo);
        // Sound defaults to on when no setting exists.
        soundOn = mPreferences_setting.getBoolean(AppConstants.KEY_SOUND, true);
        findById();
        onClickListener();
        // Draws the toggle from the loaded setting once the views are found.
        updateToggleIcon();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning from the login screen fetches the account data. When
        // logged out, the account rows are hidden and the login link is shown.
        if (mUserId > 0) {
            loadMyInfo();
        } else {
            adviceItem.setVisibility(View.GONE);
            infoContainer.setVisibility(View.GONE);
            logoutItem.setVisibility(View.GONE);
            loginText.setVisibility(View.VISIBLE);
        }
    }
}
