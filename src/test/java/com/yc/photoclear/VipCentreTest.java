package com.yc.photoclear;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import com.yc.basis.entity.VipEntity;
import com.yc.basis.http.BasisInfo;
import com.yc.basis.utils.SPUtils;
import com.yc.photoclear.dialog.LoginDialog;
import com.yc.photoclear.ui.VipActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Job 14: plans, login gate and refresh, Alipay order, polling to membership. */
@RunWith(RobolectricTestRunner.class)
public class VipCentreTest {
    private ActivityController<VipActivity> c;

    @After
    public void close() {
        if (c != null) c.destroy();
    }

    /** Runs the main looper with its clock moving (the poller waits 1-2 s between queries). */
    private static void pollUntil(String toast) {
        // Thirty seconds of real time, twice TestEnv's usual fifteen, since every pass also moves
        // the looper clock.
        long end = System.currentTimeMillis() + 30000;
        while (!toast.equals(ShadowToast.getTextOfLatestToast())) {
            assertTrue("no " + toast, System.currentTimeMillis() < end);
            // Moves the looper's clock forward by 500 ms, so delayed poll queries come due without
            // waiting for real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // Waits in real time and idles the looper again, so replies that arrived in the
            // background are delivered before the toast is checked once more.
            TestEnv.waitUntil(() -> true);
        }
    }

    /**
     * Clicks Alipay and returns the payment intent once one has been started; peek leaves the
     * intent in the queue until getNextStartedActivity takes it.
     */
    private Intent payWithAlipay(VipActivity a) {
        a.findViewById(R.id.fl_vip_zfb).performClick();
        TestEnv.waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void plansLoginAndPayment() {
        TestEnv.server();
        c = Robolectric.buildActivity(VipActivity.class).setup();
        VipActivity a = c.get();
        GridView gv = a.findViewById(R.id.gv_vip);
        TextView time = a.findViewById(R.id.tv_vip_time), name = a.findViewById(R.id.tv_vip_name);
        // The plans arrive asynchronously from the server; the test waits until all three are in
        // the adapter.
        TestEnv.waitUntil(() -> gv.getAdapter().getCount() == 3);
        assertEquals("季度会员", ((VipEntity) gv.getAdapter().getItem(1)).name);

        a.findViewById(R.id.tv_vip_agreement).performClick();
        assertEquals(BasisInfo.hyxyUrl, shadowOf(a).getNextStartedActivity().getDataString());

        ShadowDialog.getLatestDialog().dismiss();
        // Paying while logged out shows LoginDialog instead of creating an order.
        a.findViewById(R.id.fl_vip_zfb).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof LoginDialog && d.isShowing());

        // Logging in while the screen is open should refresh the labels checked next without
        // reopening the activity.
        TestEnv.login(false);
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        assertEquals("未开通会员", time.getText().toString());
        assertEquals("普通用户", name.getText().toString());

        Intent pay = payWithAlipay(a);
        assertEquals(Intent.ACTION_VIEW, pay.getAction());
        assertTrue(pay.getDataString().startsWith("alipays://"));
        // Pausing and resuming stands in for the user returning from the payment app, which is
        // when the order is checked.
        c.pause().resume();
        // The order was never marked paid, so polling ends in the unfinished toast and the user is
        // still not a member.
        pollUntil("支付未完成");
        assertFalse(SPUtils.isVip());

        a.findViewById(R.id.fl_vip_wx).performClick();
        // The WeChat option is refused with a toast because the app is not installed in the test
        // environment.
        TestEnv.waitUntil(() -> "请先安装微信".equals(ShadowToast.getTextOfLatestToast()));

        payWithAlipay(a);
        // The number of the order just created, read from the server so the test can mark that
        // order paid.
        String order = TestEnv.server().lastOrderNo();
        c.pause().resume();
        // Marked paid only after resume, so the checks that have already started have to keep
        // going until they see the payment.
        TestEnv.server().markPaid(order);
        pollUntil("支付成功");
        TestEnv.waitUntil(() -> time.getText().toString().startsWith("到期时间："));
        assertTrue(SPUtils.isVip());
        assertEquals("月度会员", name.getText().toString());
    }
}
