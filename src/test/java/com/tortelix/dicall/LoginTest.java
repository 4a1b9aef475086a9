/*
 * Tests the me page and login under Robolectric against the test server. setUp opens
 * MainTabActivity, switches to the me tab and keeps the MyInfoActivity controller, so tests can
 * pause and resume it to make it read login state again. The tests cover code login with its
 * empty-phone, countdown and wrong-code cases, the sound switch and its setting, logout clearing
 * stored user data and the open dial screen's log, and the share, rate and rules links.
 */
package com.tortelix.dicall;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortelix.dicall.activity.DialActivity;
import com.tortelix.dicall.activity.LoginActivity;
import com.tortelix.dicall.activity.MainTabActivity;
import com.tortelix.dicall.activity.MyInfoActivity;
import com.tortelix.dicall.activity.WebViewActivity;
import com.tortelix.dicall.application.AppConstants;
import com.tortelix.dicall.host.AppServer;
import com.tortelix.dicall.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private AppServer server;
    private ActivityController<MyInfoActivity> me;

    @Before
    public void setUp() throws Exception {
        server = Host.setUp();
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        main.findViewById(R.id.tab_me).performClick();
        me = (ActivityController<MyInfoActivity>) Host.openCurrentTab(main);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String text(int id) {
        return ((TextView) me.get().findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return me.get().findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void loginFromTheMePageShowsThePhoneAndCount() throws Exception {
        assertTrue(shown(R.id.tv_login));
        // Logged out, only the login entry shows; the info, logout and advice rows are hidden.
        assertFalse(shown(R.id.ll_info_container) || shown(R.id.rl_logout) || shown(R.id.rl_advice));
        me.get().findViewById(R.id.tv_login).performClick();
        LoginActivity login = Flows.next(me.get(), LoginActivity.class);

        login.findViewById(R.id.tv_get_code).performClick();
        // With no phone typed, the code request stops at a toast before reaching the server.
        assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast());
        EditText phone = (EditText) login.findViewById(R.id.et_phone);
        Flows.type(phone, "13800138000");
        assertEquals("138 0013 8000", phone.getText().toString());

        String code = Flows.requestCode(login, "13800138000");
        TextView getCode = (TextView) login.findViewById(R.id.tv_get_code);
        // After a code is sent the button counts down from 30 seconds and stays disabled
        // meanwhile.
        Host.await(() -> getCode.getText().toString().equals("30秒后重新获取"));
        assertFalse(getCode.isEnabled());

        EditText codeEdit = (EditText) login.findViewById(R.id.et_code);
        // Picks a code that differs from the real one: 111111 if the server sent 000000, otherwise
        // 000000.
        Flows.type(codeEdit, code.equals("000000") ? "111111" : "000000");
        login.findViewById(R.id.tv_submit).performClick();
        Host.await(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());

        // setText replaces the wrong code, unlike Flows.type, which appends.
        codeEdit.setText(code);
        login.findViewById(R.id.tv_submit).performClick();
        Host.await(login::isFinishing);

        // The me page picks up the login only after it resumes.
        me.pause().resume();
        Host.await(() -> shown(R.id.ll_info_container));
        assertEquals("13800138000", text(R.id.tv_phone));
        // A new user starts with 3 remaining calls.
        assertEquals("剩余通话次数：3", text(R.id.tv_times));
        assertEquals("1.0", text(R.id.tv_app_version));
        assertTrue(shown(R.id.rl_advice) && shown(R.id.rl_logout));
        assertFalse(shown(R.id.tv_login));
    }

    @Test
    public void soundSwitchFlipsIconAndSetting() {
        ImageView toggle = (ImageView) me.get().findViewById(R.id.iv_toggle);
        assertEquals(R.drawable.vc_toggle_on, shadowOf(toggle.getDrawable()).getCreatedFromResId());
        me.get().findViewById(R.id.rl_sound).performClick();
        assertEquals(R.drawable.vc_toggle_off, shadowOf(toggle.getDrawable()).getCreatedFromResId());
        // The default of true means this passes only if the switch stored an explicit false.
        assertFalse(me.get().getSharedPreferences("xml_setting", 0).getBoolean(AppConstants.KEY_DIAL_TONE, true));
    }

    @Test
    public void logoutClearsTheUserAndTheCallLog() throws Exception {
        // A different phone from the other tests, logged in before the call log is seeded.
        Flows.login("13900139000");
        me.get().getSharedPreferences("xml_userinfo", 0).edit()
                .putString("key_calllog", "[{\"date\":1,\"number\":\"10086\"}]").commit();
        me.pause().resume();
        Host.await(() -> shown(R.id.rl_logout));
        // The dial screen is built after the seed, so its log shows the one stored entry.
        DialActivity dial = Robolectric.buildActivity(DialActivity.class).setup().get();
        android.widget.ListView callLog = (android.widget.ListView) dial.findViewById(R.id.callLogList);
        assertEquals(1, callLog.getAdapter().getCount());

        me.get().findViewById(R.id.rl_logout).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.await(() -> shown(R.id.tv_login));
        assertFalse(shown(R.id.ll_info_container) || shown(R.id.rl_logout));
        // Logout leaves the user preferences completely empty, the call log key included.
        assertEquals(0, me.get().getSharedPreferences("xml_userinfo", 0).getAll().size());
        // The dial screen already open empties its log without being resumed, so logout reaches it
        // directly.
        assertEquals(0, callLog.getAdapter().getCount());
        assertEquals(View.VISIBLE, dial.findViewById(R.id.emptyView).getVisibility());
    }

    @Test
    public void shareRateRulesAndAgreementLinks() throws Exception {
        MyInfoActivity page = me.get();
        page.findViewById(R.id.rl_share).performClick();
        android.content.Intent chooser = shadowOf(page).getNextStartedActivity();
        // Sharing goes through a chooser, which wraps the share intent in EXTRA_INTENT.
        android.content.Intent share = chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        assertEquals(AppConstants.SHARE_CONTENT, share.getStringExtra(android.content.Intent.EXTRA_TEXT));

        page.findViewById(R.id.rl_rate).performClick();
        // Rating opens the market page for the app's own package.
        assertEquals("market://details?id=com.tortelix.dicall", shadowOf(page).getNextStartedActivity().getDataString());

        page.findViewById(R.id.rl_rule).performClick();
        WebViewActivity rules = Flows.next(page, WebViewActivity.class);
        assertEquals("http://rules.app.example/rule.html", shadowOf((android.webkit.WebView) rules.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
