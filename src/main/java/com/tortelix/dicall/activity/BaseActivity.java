package com.tortelix.dicall.activity;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.githang.statusbar.StatusBarCompat;
import com.tortelix.dicall.R;
import com.tortelix.dicall.application.AppConstants;

/**
 * Reads the settings and the logged-in user; the user is read again on every resume, so a login
 * made on another screen shows when the user comes back.
 */
public class BaseActivity extends BaseSimpleActivity {
    protected SharedPreferences mPreferences_setting, mPreferences_userinfo;
    protected int mUserId;
    protected String mPhoneNum;
    /**
     * When true, setContentView tints the status bar; the tab pages turn it off, since
     * MainTabActivity tints for them.
     */
    protected boolean mIsStatusBar = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreferences_setting = getSharedPreferences("xml_setting", MODE_PRIVATE);
        mPreferences_userinfo = getSharedPreferences("xml_userinfo", MODE_PRIVATE);
        readUser();
    }

    @Override
    protected void onResume() {
        super.onResume();
        readUser();
    }

    private void readUser() {
        mUserId = mPreferences_userinfo.getInt(AppConstants.KEY_USER_ID, 0);
        mPhoneNum = mPreferences_userinfo.getString("key_phone", "");
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        if (mIsStatusBar) {
            StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.global_background));
        }
    }
}
