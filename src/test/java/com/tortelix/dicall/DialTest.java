/*
 * Tests the dial pad tab under Robolectric against the test server. openDialPad builds
 * MainTabActivity and takes its current tab without clicking, which the casts require to be
 * DialActivity. Digits are entered through the on-screen keys, and dialAndWait waits for either of
 * the two outcomes of a dial: a dialog or a started call. The tests cover the login prompt, number
 * formatting and key tones, binding and placing calls, the free-call limit and server failure, and
 * call log deletion that is kept in SharedPreferences across screens.
 */
package com.tortelix.dicall;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tortelix.dicall.activity.DialActivity;
import com.tortelix.dicall.activity.MainTabActivity;
import com.tortelix.dicall.activity.MyInfoActivity;
import com.tortelix.dicall.activity.VipCenterActivity;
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
import org.robolectric.shadows.ShadowToneGenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DialTest {
    private AppServer server;
    private MainTabActivity main;
    private ActivityController<DialActivity> controller;
    private DialActivity dial;

    @Before
    public void setUp() throws Exception {
        server = Host.setUp();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void openDialPad() throws Exception {
        main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        // The controller is kept so tests can pause and resume the dial screen, making it read its
        // settings again.
        controller = (ActivityController<DialActivity>) Host.openCurrentTab(main);
        dial = controller.get();
    }

    /**
     * Each character indexes the name array through c - '0', so only '0' to '9' are valid; for
     * example '3' clicks the view with id "three_tv".
     */
    private void press(String digits) {
        for (char c : digits.toCharArray()) {
            int id = dial.getResources().getIdentifier(
                    new String[]{"zero", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine"}[c - '0']
                            + "_tv", "id", dial.getPackageName());
            dial.findViewById(id).performClick();
        }
    }

    private String number() {
        return ((EditText) dial.findViewById(R.id.numberInput)).getText().toString();
    }

    private ListView callLog() {
        return (ListView) dial.findViewById(R.id.callLogList);
    }

    private static String dialogMessage() {
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    private static void dialogButton(int which) throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // The condition is true from the start, so the wait ends at its first check.
        Host.await(() -> true);
    }

    /**
     * Dials and waits for the server's answer: a new dialog, or the call itself.
     */
    private void dialAndWait() throws Exception {
        // Taken before the click so a dialog raised by this dial can be told apart from an earlier
        // one.
        AlertDialog before = (AlertDialog) ShadowDialog.getLatestDialog();
        dial.findViewById(R.id.dial_view).performClick();
        Host.await(() -> ShadowDialog.getLatestDialog() != before || shadowOf(dial).peekNextStartedActivity() != null);
    }

    @Test
    public void loggedOutDigitsPromptLoginWhileDeleteAndNoticeWork() throws Exception {
        openDialPad();
        // Logged out, a key press raises the login prompt and types nothing.
        press("1");
        assertEquals("您还没有登录，请先登录", dialogMessage());
        assertEquals("", number());
        // Delete on an empty field must not fail; the notice button then shows the dial_notice
        // text.
        dial.findViewById(R.id.delete_iv).performClick();
        dial.findViewById(R.id.notice_tv).performClick();
        assertEquals(dial.getString(R.string.dial_notice), dialogMessage());
    }

    @Test
    public void keysTypeThreeFourFourAndFollowTheSoundSwitch() throws Exception {
        Flows.login("13800138000");
        openDialPad();
        press("13800138000");
        // Eleven digits are grouped 3-4-4 with spaces between the groups.
        assertEquals("138 0013 8000", number());
        int tones = ShadowToneGenerator.getPlayedTones().size();
        assertTrue(tones > 0);
        for (int i = 0; i < 4; i++) {
            dial.findViewById(R.id.delete_iv).performClick();
        }
        // Four deletes remove "8000", and the trailing space goes with the last group.
        assertEquals("138 0013", number());
        dial.findViewById(R.id.delete_iv).performClick();
        assertEquals("138 001", number());

        main.findViewById(R.id.tab_me).performClick();
        MyInfoActivity me = (MyInfoActivity) Host.openCurrentTab(main).get();
        me.findViewById(R.id.rl_sound).performClick();
        // Pause and resume make the dial screen pick up the sound setting changed on the me page.
        controller.pause().resume();
        tones = ShadowToneGenerator.getPlayedTones().size();
        press("3");
        assertEquals("138 0013", number());
        // The key still types, but with sound off the tone count stays the same.
        assertEquals(tones, ShadowToneGenerator.getPlayedTones().size());
    }

    @Test
    public void callBindsConfirmsDialsLogsAndCancelsOnReturn() throws Exception {
        Flows.login("13800138000");
        openDialPad();
        press("13912345678");
        dialAndWait();
        // The first call shows a confirm dialog that names the bound middle number.
        assertTrue(dialogMessage().contains("17100000001"));
        dialogButton(DialogInterface.BUTTON_POSITIVE);

        Intent call = shadowOf(dial).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:17100000001", call.getDataString());
        assertEquals(1, callLog().getAdapter().getCount());
        View row = callLog().getAdapter().getView(0, null, callLog());
        assertEquals("13912345678", ((TextView) row.findViewById(R.id.tv_number)).getText().toString());
        // No contacts are seeded, so the row falls back to the unknown-contact label, and the date
        // uses the today prefix.
        assertEquals("未知联系人", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.tv_date)).getText().toString().startsWith("今天 "));
        // Element 1 of the binding is the number typed, keyed by the middle number dialled.
        assertEquals("13912345678", server.bindings.get("17100000001")[1]);

        shadowOf(dial).receiveResult(call, android.app.Activity.RESULT_OK, null);
        // The result from the call activity releases the binding.
        Host.await(server.bindings::isEmpty);

        // Later calls, here from the log's row, dial at once.
        callLog().performItemClick(null, 0, 0);
        Host.await(() -> shadowOf(dial).peekNextStartedActivity() != null);
        assertEquals("tel:17100000001", shadowOf(dial).getNextStartedActivity().getDataString());
        // The second call adds a second log row.
        assertEquals(2, callLog().getAdapter().getCount());
    }

    @Test
    public void failuresShowTheVipPromptOrAMessage() throws Exception {
        Flows.login("13800138000");
        openDialPad();
        press("10086");
        // The confirm dialog only comes on the first call, and each of the three calls starts an
        // activity; the login test shows 3 free calls for a new user.
        for (int i = 0; i < 3; i++) {
            dialAndWait();
            if (i == 0) {
                dialogButton(DialogInterface.BUTTON_POSITIVE);
            }
            assertTrue(shadowOf(dial).getNextStartedActivity() != null);
        }
        dialAndWait();
        // A fourth call is refused, and the dialog's positive button leads to VipCenterActivity.
        assertEquals("免费通话次数已用完，开通会员后可继续拨打", dialogMessage());
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        Flows.next(dial, VipCenterActivity.class);

        // With the server gone, a dial shows the failure toast and starts nothing.
        server.stop();
        dial.findViewById(R.id.dial_view).performClick();
        Host.await(() -> "请求失败，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(dial).getNextStartedActivity());
    }

    @Test
    public void longPressDeletesALogEntryForGood() throws Exception {
        Flows.login("13800138000");
        // Built without setup only to write the log into SharedPreferences before the tab's
        // DialActivity reads it.
        dial = Robolectric.buildActivity(DialActivity.class).get();
        dial.getSharedPreferences("xml_userinfo", 0).edit().putString("key_calllog",
                "[{\"date\":1,\"number\":\"10086\"},{\"date\":2,\"number\":\"10010\"}]").commit();
        openDialPad();
        // The surviving entry is 10010, so position 0 held 10086.
        callLog().getOnItemLongClickListener().onItemLongClick(callLog(), null, 0, 0);
        assertEquals("确定删除这条通话记录吗？", dialogMessage());
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, callLog().getAdapter().getCount());

        // A fresh dial screen reads the stored log again, showing that the deletion was saved.
        openDialPad();
        assertEquals(1, callLog().getAdapter().getCount());
        assertEquals("10010", ((com.tortelix.dicall.bean.CallLogInfo) callLog().getAdapter().getItem(0)).getNumber());
        callLog().getOnItemLongClickListener().onItemLongClick(callLog(), null, 0, 0);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        // Deleting the last entry shows the empty view.
        assertEquals(View.VISIBLE, dial.findViewById(R.id.emptyView).getVisibility());
    }
}
