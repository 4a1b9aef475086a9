/*
 * Tests help and feedback under Robolectric against the test server. HelpAndFeedbackActivity loads
 * the URL given in "intent_url" and needs a login before it opens its feedback screens.
 * AdviceActivity checks the text and sends it, and the server records Type "1" when it was opened
 * from the me page and "0" when opened from MyFeedBackActivity. MyFeedBackActivity reloads its
 * list only when the form returns RESULT_OK. submit resets the toasts so that each wait sees the
 * toast this submission raised.
 */
package com.tortelix.dicall;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tortelix.dicall.activity.AdviceActivity;
import com.tortelix.dicall.activity.HelpAndFeedbackActivity;
import com.tortelix.dicall.activity.MainTabActivity;
import com.tortelix.dicall.activity.MyFeedBackActivity;
import com.tortelix.dicall.activity.MyInfoActivity;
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
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.setUp();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void submit(AdviceActivity advice, String text) throws Exception {
        // After the reset getLatestToast is null, so the wait below ends only on a toast raised by
        // this submit, whether it reports an error or success.
        ShadowToast.reset();
        ((EditText) advice.findViewById(R.id.et_content)).setText(text);
        advice.findViewById(R.id.tv_submit).performClick();
        Host.await(() -> ShadowToast.getLatestToast() != null);
    }

    @Test
    public void helpPromptsLoginThenOpensMyFeedbackAndAdvice() throws Exception {
        ActivityController<HelpAndFeedbackActivity> controller = Robolectric.buildActivity(HelpAndFeedbackActivity.class,
                new Intent().putExtra("intent_url", "http://help.app.example/help.html")).setup();
        HelpAndFeedbackActivity help = controller.get();
        assertEquals("http://help.app.example/help.html", shadowOf((WebView) help.findViewById(R.id.webview)).getLastLoadedUrl());
        TextView myFeedback = (TextView) help.findViewById(R.id.toolbar_tv_right);
        assertEquals("我的反馈", myFeedback.getText().toString());
        assertEquals(View.VISIBLE, help.findViewById(R.id.adviceEntry).getVisibility());
        help.findViewById(R.id.adviceEntry).performClick();
        // Logged out, the advice entry shows the login prompt instead of opening the form.
        assertEquals("您还没有登录，请先登录", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        Flows.login("13800138000");
        // Pause and resume let the help screen see the login that Flows.login just completed.
        controller.pause().resume();
        myFeedback.performClick();
        Flows.next(help, MyFeedBackActivity.class);
        help.findViewById(R.id.adviceEntry).performClick();
        Flows.next(help, AdviceActivity.class);
    }

    @Test
    public void adviceFromTheMePageIsSentAsTypeOne() throws Exception {
        Flows.login("13800138000");
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        main.findViewById(R.id.tab_me).performClick();
        MyInfoActivity me = (MyInfoActivity) Host.openCurrentTab(main).get();
        Host.await(() -> me.findViewById(R.id.rl_advice).getVisibility() == View.VISIBLE);
        me.findViewById(R.id.rl_advice).performClick();
        AdviceActivity advice = Flows.next(me, AdviceActivity.class);

        // Text made only of whitespace counts as empty; the form stays open.
        submit(advice, " ");
        assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
        assertFalse(advice.isFinishing());
        submit(advice, "希望能加个拨号历史搜索");
        Host.await(advice::isFinishing);
        // A successful submit finishes the form with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(advice).getResultCode());
        assertEquals("1", server.advice.get(0).getString("Type"));
    }

    @Test
    public void myFeedbackReloadsOnlyWhenTheFormReturnsOk() throws Exception {
        Flows.login("13800138000");
        MyFeedBackActivity feedback = Robolectric.buildActivity(MyFeedBackActivity.class).setup().get();
        // The server has no feedback yet, so the page shows the empty toast and the list has no
        // rows.
        Host.await(() -> "暂无反馈".equals(ShadowToast.getTextOfLatestToast()));
        ListView list = (ListView) feedback.findViewById(R.id.lv_list_feedback);
        assertEquals(0, list.getCount());

        feedback.findViewById(R.id.toolbar_iv_right).performClick();
        // Peeked here because Flows.next takes the intent off the queue, and receiveResult below
        // needs it.
        Intent form = shadowOf(feedback).peekNextStartedActivity();
        AdviceActivity advice = Flows.next(feedback, AdviceActivity.class);
        submit(advice, "通话质量很好");
        assertEquals("0", server.advice.get(0).getString("Type"));
        // Adds a reply with a colour to the record just created, identified by its RecID.
        server.reply(server.advice.get(0).getIntValue("RecID"), "谢谢支持", "#FF8800");

        shadowOf(feedback).receiveResult(form, Activity.RESULT_CANCELED, null);
        // Lets any reload triggered by the cancelled result run before the count is checked.
        Host.await(() -> true);
        assertEquals(0, list.getCount());
        shadowOf(feedback).receiveResult(form, Activity.RESULT_OK, null);
        Host.await(() -> list.getCount() == 1);
        TextView reply = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_reply);
        assertEquals("谢谢支持", reply.getText().toString());
        // "#FF8800" is read as an opaque colour, 0xFFFF8800.
        assertEquals(0xFFFF8800, reply.getCurrentTextColor());
    }
}
