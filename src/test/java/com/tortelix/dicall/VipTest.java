package com.tortelix.dicall;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tortelix.dicall.activity.MainTabActivity;
import com.tortelix.dicall.activity.MyInfoActivity;
import com.tortelix.dicall.activity.VipCenterActivity;
import com.tortelix.dicall.host.AppServer;
import com.tortelix.dicall.host.Host;
import com.tortelix.dicall.pay.WeChatPay;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VipTest {
    /**
     * Shared by setUp and the tests: the server for inspecting orders and stopping, the controller
     * for pause and resume, and the package list for clicking.
     */
    private AppServer server;
    private ActivityController<VipCenterActivity> controller;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        server = Host.setUp();
        Flows.login("13800138000");
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        main.findViewById(R.id.tab_me).performClick();
        // The tab's page is launched through Host.openCurrentTab from the current tab spec's
        // intent, so its views can be clicked.
        MyInfoActivity me = (MyInfoActivity) Host.openCurrentTab(main).get();
        me.findViewById(R.id.tv_vip).performClick();
        Intent opened = shadowOf(me).getNextStartedActivity();
        assertEquals(VipCenterActivity.class.getName(), opened.getComponent().getClassName());
        controller = (ActivityController<VipCenterActivity>) Host.open(opened);
        list = (ListView) controller.get().findViewById(R.id.lv_vip);
        // The list fills asynchronously from the server's package list, so the looper is pumped
        // until both seeded packages, monthly and yearly, are present.
        Host.await(() -> list.getCount() == 2);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void packagesListAndAnOrderMeetsNoWeChat() throws Exception {
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("月度会员", ((TextView) row.findViewById(R.id.tv_vip_title)).getText().toString());
        assertEquals("30", ((TextView) row.findViewById(R.id.tv_vip_price)).getText().toString());
        assertEquals("一个月内不限次数拨打", ((TextView) row.findViewById(R.id.tv_vip_summary)).getText().toString());

        // Clicking row 0 orders the monthly package. The toast is awaited first because the order
        // round trip finishes before the WeChat check can report.
        list.performItemClick(row, 0, 0);
        Host.await(() -> "没有安装微信，无法支付".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, server.orders.size());
        // Money is the sale price times 100, so a price of 30 becomes "3000". Paid stays false
        // since no payment can happen without WeChat.
        assertEquals("3000", server.orders.get(0).getString("Money"));
        assertFalse(server.orders.get(0).getBooleanValue("Paid"));
    }

    @Test
    public void aFailedOrderShowsTheServersReason() throws Exception {
        // The test expects the page to lose its user once xml_userinfo is cleared and the page is
        // paused and resumed. The next order request then meets the server's 请先登录 answer.
        controller.get().getSharedPreferences("xml_userinfo", 0).edit().clear().commit();
        controller.pause().resume();
        // Position 1 is the yearly package, clicked with no row view at all.
        list.performItemClick(null, 1, 1);
        Host.await(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, server.orders.size());
    }

    @Test
    public void prepayAnswersParseIntoAMap() {
        WeChatPay pay = new WeChatPay(controller.get(), "1230000109", "key", "月度会员", "DC1", "3000", false);
        Map<String, String> answer = pay.parseXml(
                "<xml><return_code><![CDATA[SUCCESS]]></return_code><prepay_id>wx201410272009395522657a690389285100</prepay_id></xml>");
        assertEquals("SUCCESS", answer.get("return_code"));
        assertEquals("wx201410272009395522657a690389285100", answer.get("prepay_id"));
        // Only the root's two children become entries, with the CDATA wrapper removed. Unclosed
        // XML yields null rather than a partial map.
        assertEquals(2, answer.size());
        assertNull(pay.parseXml("<xml><unclosed>"));
    }
}
