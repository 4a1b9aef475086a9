/*
 * Robolectric tests that run the message board screen against a local server started by
 * Host.setUp. Messages are posted through the app's HttpPoster and RequestSigner, and the screen
 * is opened with a full activity lifecycle. Each step waits through Host.await until the server's
 * answer shows in the list or as a toast. Positions read from the list skip index 0, which is the
 * pull header, and adapterCount subtracts header and footer from the total.
 */
package com.tortelix.dicall;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.tortelix.dicall.activity.MsgBoardActivity;
import com.tortelix.dicall.bean.MsgBoardInfo;
import com.tortelix.dicall.host.AppServer;
import com.tortelix.dicall.host.Host;
import com.tortelix.dicall.util.HttpCallback;
import com.tortelix.dicall.util.HttpPoster;
import com.tortelix.dicall.util.RequestSigner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BoardTest {
    private AppServer server;
    private MsgBoardActivity board;

    @After
    public void tearDown() {
        // Each test starts its own server, which is stopped here.
        server.stop();
    }

    /**
     * Posts messages through the app's own request code, as user 1.
     */
    private void post(int count) throws Exception {
        // The counter sits in an array so the callback can change it. Each post waits for its own
        // answer, so messages are stored in order, with 1 first.
        final int[] done = {0};
        for (int i = 1; i <= count; i++) {
            long time = System.currentTimeMillis();
            Map<String, String> params = new HashMap<>();
            params.put("userid", "1");
            params.put("timestamp", "" + time);
            params.put("token", RequestSigner.signRequest(1, time));
            params.put("content", "留言" + i);
            HttpPoster.post(null, "DCAddMessage.ashx", params, new HttpCallback() {
                @Override
                public void onResult(String result) {
                    done[0]++;
                }
            });
            final int posted = i;
            Host.await(() -> done[0] == posted);
        }
    }

    private ListView list() {
        return (ListView) board.findViewById(R.id.lv_list);
    }

    private int adapterCount() {
        return list().getCount() - list().getHeaderViewsCount() - list().getFooterViewsCount();
    }

    private void openBoard() throws Exception {
        // setup runs create, start and resume, so BaseActivity reads whoever is logged in at that
        // moment. Reopening after a login makes a fresh screen for the new user.
        ActivityController<MsgBoardActivity> controller = Robolectric.buildActivity(MsgBoardActivity.class).setup();
        board = controller.get();
    }

    private void scrollToEnd() throws Exception {
        list().setSelection(list().getCount() - 1);
        Host.await(() -> true);
    }

    @Test
    public void pagesLoadByScrollingStopWhenEmptyAndRefreshByPulling() throws Exception {
        server = Host.setUp();
        Flows.login("13800138000");
        // Eleven messages are posted but the first page holds ten. The newest, 留言11, is on top,
        // and its author's number is shown masked.
        post(11);
        openBoard();
        Host.await(() -> adapterCount() == 10);
        assertEquals("留言11", ((MsgBoardInfo) list().getItemAtPosition(1)).getContent());
        assertEquals("138****8000", ((MsgBoardInfo) list().getItemAtPosition(1)).getClientName());

        // Reaching the end loads the one remaining message. The next try finds none and toasts
        // that there are no more, after which further scrolling loads nothing and toasts nothing.
        scrollToEnd();
        Host.await(() -> adapterCount() == 11);
        assertEquals("留言1", ((MsgBoardInfo) list().getItemAtPosition(11)).getContent());
        scrollToEnd();
        Host.await(() -> "没有更多留言了".equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
        scrollToEnd();
        assertNull(ShadowToast.getLatestToast());
        assertEquals(11, adapterCount());

        list().setSelection(0);
        Host.await(() -> true);
        long now = SystemClock.uptimeMillis();
        // A drag from y 10 to y 400 opens the header by half of 390, past the refresh threshold.
        // The release refreshes the list back to the first ten.
        list().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
        list().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 100, 400, 0));
        list().dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 100, 400, 0));
        Host.await(() -> adapterCount() == 10);

        // With the server gone, the next page fails with the network toast and the list keeps its
        // ten rows.
        server.stop();
        scrollToEnd();
        Host.await(() -> "网络不给力，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(10, adapterCount());
    }

    @Test
    public void postingPutsTheMessageOnTopAndAnEmptyOneShowsWhy() throws Exception {
        server = Host.setUp();
        openBoard();
        // Without a login, the post button only shows the login prompt.
        board.findViewById(R.id.toolbar_iv_right).performClick();
        assertEquals("您还没有登录，请先登录",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        Flows.login("13800138000");
        openBoard();
        // The empty text is rejected with a toast, but the dialog still closes. Only 大家好 reaches
        // the board, and nothing is added to the server's advice store.
        for (String content : new String[]{"", "大家好"}) {
            ShadowToast.reset();
            board.findViewById(R.id.toolbar_iv_right).performClick();
            Host.await(() -> board.getSupportFragmentManager().findFragmentByTag("reply") != null);
            DialogFragment reply = (DialogFragment) board.getSupportFragmentManager().findFragmentByTag("reply");
            ((EditText) reply.getDialog().findViewById(R.id.et_reply)).setText(content);
            reply.getDialog().findViewById(R.id.tv_send).performClick();
            Host.await(() -> board.getSupportFragmentManager().findFragmentByTag("reply") == null);
            if (content.isEmpty()) {
                Host.await(() -> "内容不能为空".equals(ShadowToast.getTextOfLatestToast()));
            }
        }
        Host.await(() -> adapterCount() == 1);
        assertEquals("大家好", ((MsgBoardInfo) list().getItemAtPosition(1)).getContent());
        assertTrue(server.advice.isEmpty());
    }

    @Test
    public void onlyAnAdminDeletesByLongPress() throws Exception {
        // The number given to Host.setUp is the one allowed to delete. As 13800138000 the long
        // press is consumed but opens no dialog; as 13900139000 it asks for confirmation.
        server = Host.setUp("13900139000");
        Flows.login("13800138000");
        post(2);
        openBoard();
        Host.await(() -> adapterCount() == 2);
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        assertTrue(list().getOnItemLongClickListener().onItemLongClick(list(), null, 1, 1));
        assertEquals(before, ShadowDialog.getLatestDialog());

        Flows.login("13900139000");
        openBoard();
        Host.await(() -> adapterCount() == 2);
        list().getOnItemLongClickListener().onItemLongClick(list(), null, 1, 1);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("确定删除这条留言吗？", shadowOf(confirm).getMessage().toString());
        // Confirming removes the top row, the newer 留言2, and leaves 留言1 with a success toast.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.await(() -> adapterCount() == 1);
        assertEquals("留言1", ((MsgBoardInfo) list().getItemAtPosition(1)).getContent());
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
    }
}
