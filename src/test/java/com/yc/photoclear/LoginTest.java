/*
 * Exercises LoginActivity's code and password logins, its input checks and agreement links, plus
 * QQ and WeChat login from the LoginDialog that VipActivity shows when logged out. Each test opens
 * its screen after TestEnv.server(), and the field a is what the type and click helpers act on.
 * Server results are awaited by polling the latest toast or the login flag. WeChat answers are
 * built as intents and delivered to a freshly built WXEntryActivity.
 */
package com.yc.photoclear;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.yc.basis.http.BasisInfo;
import com.yc.basis.utils.SPUtils;
import com.yc.photoclear.dialog.LoginDialog;
import com.yc.photoclear.ui.LoginActivity;
import com.yc.photoclear.ui.VipActivity;
import com.yc.photoclear.wxapi.WXEntryActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Jobs 12 and 13: phone, password, QQ and WeChat login. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private LoginActivity a;
    /**
     * Set only by loginDialog, so close destroys the VipActivity in the tests that opened one and
     * skips it in the others.
     */
    private ActivityController<VipActivity> vip;

    @After
    public void close() {
        if (vip != null) vip.destroy();
    }

    private LoginActivity open() {
        TestEnv.server();
        return a = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private void type(int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    private void click(int id) {
        a.findViewById(id).performClick();
    }

    private static void toastIs(String s) {
        TestEnv.waitUntil(() -> s.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void codeLogin() {
        open();
        // nanoTime changes from run to run, so each run asks for a code on a different number.
        String phone = "137" + (10000000 + System.nanoTime() % 90000000);
        type(R.id.et_login_phone, phone);
        click(R.id.tv_login_send);
        toastIs("发送成功");
        TextView send = a.findViewById(R.id.tv_login_send);
        assertTrue(send.getText().toString().endsWith("秒后重试"));
        assertFalse(send.isEnabled());
        // Idling 61 seconds runs the countdown to its end, after which the button text returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("获取验证码", send.getText().toString());
        click(R.id.iv_login_agree);
        String code = TestEnv.server().lastSmsCode(phone);
        // Uses the code the server last sent to this phone, and picks 111111 when that code is
        // 000000 (else 000000), so the wrong code always differs.
        type(R.id.et_login_yzm, code.equals("000000") ? "111111" : "000000");
        click(R.id.tv_login_dl);
        toastIs("验证码错误");
        assertFalse(SPUtils.isLogin());
        // A wrong code keeps the screen open and the user logged out.
        assertFalse(a.isFinishing());
        type(R.id.et_login_yzm, code);
        click(R.id.tv_login_dl);
        toastIs("登录成功");
        assertTrue(a.isFinishing());
        // substring(7) of the 11-digit phone is its last four digits, which the new user's name
        // ends with.
        assertTrue(SPUtils.getUser().name.endsWith(phone.substring(7)));
    }

    @Test
    public void passwordLogin() {
        open();
        // Password mode hides the send button and reuses the phone and code fields for the account
        // and password.
        click(R.id.tv_login_psw);
        assertEquals(View.GONE, a.findViewById(R.id.tv_login_send).getVisibility());
        click(R.id.iv_login_agree);
        type(R.id.et_login_phone, TestEnv.ACCOUNT);
        type(R.id.et_login_yzm, "wrong");
        click(R.id.tv_login_dl);
        toastIs("账号或密码错误");
        type(R.id.et_login_yzm, TestEnv.PASSWORD);
        click(R.id.tv_login_dl);
        toastIs("登录成功");
        assertTrue(SPUtils.isLogin() && a.isFinishing());
    }

    @Test
    public void inputChecksShowTheirToasts() {
        open();
        // Each row holds phone, code and the expected toast. The checks fire in order (phone, code
        // length, agreement), and the last row passes the first two so it reaches the agreement
        // check.
        String[][] code = {{"123", "", "请输入正确的手机号"}, {"13800000000", "12345", "请输入正确的验证码"},
                {"13800000000", "123456", "请先阅读和同意协议"}};
        for (String[] c : code) {
            type(R.id.et_login_phone, c[0]);
            type(R.id.et_login_yzm, c[1]);
            click(R.id.tv_login_dl);
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
        // Ten digits are rejected before any code is sent.
        type(R.id.et_login_phone, "1380000000");
        click(R.id.tv_login_send);
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        click(R.id.tv_login_psw);
        String[][] psw = {{" ", "", "请输入账号"}, {"acc", "", "请输入密码"}, {"acc", "pw", "请先阅读和同意协议"}};
        for (String[] c : psw) {
            type(R.id.et_login_phone, c[0]);
            type(R.id.et_login_yzm, c[1]);
            click(R.id.tv_login_dl);
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
        // The agreement icon toggles the stored agree flag on each click.
        click(R.id.iv_login_agree);
        assertTrue(SPUtils.getAgree());
        click(R.id.iv_login_agree);
        assertFalse(SPUtils.getAgree());
        // Runs any posted work so a late result from the invalid attempts would show up as a
        // login.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(SPUtils.isLogin());
    }

    @Test
    public void agreementLinksOpenTheirPages() {
        TextView xy = open().findViewById(R.id.tv_login_xy);
        Spanned text = (Spanned) xy.getText();
        // There must be exactly two clickable spans: in text order 用户协议 then 隐私政策, each starting
        // ACTION_VIEW at its BasisInfo URL.
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, spans.length);
        String[] urls = {BasisInfo.xyUrl, BasisInfo.zcUrl};
        for (int i = 0; i < 2; i++) {
            assertEquals(i == 0 ? "用户协议" : "隐私政策",
                    text.subSequence(text.getSpanStart(spans[i]), text.getSpanEnd(spans[i])).toString());
            spans[i].onClick(xy);
            Intent started = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(urls[i], started.getDataString());
        }
    }

    /** LoginDialog as VipActivity shows it to a logged-out user. */
    private Dialog loginDialog() {
        TestEnv.server();
        // Building VipActivity while logged out shows the LoginDialog right away; the controller
        // is kept so close can destroy it.
        vip = Robolectric.buildActivity(VipActivity.class).setup();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof LoginDialog && d.isShowing());
        return d;
    }

    @Test
    public void qqLogin() {
        Dialog d = loginDialog();
        // The QQ button closes the dialog at once, while the login finishes asynchronously, so the
        // flag is polled.
        d.findViewById(R.id.iv_login_qq).performClick();
        assertFalse(d.isShowing());
        TestEnv.waitUntil(SPUtils::isLogin);
        assertTrue(SPUtils.getUser().name.startsWith("QQ用户"));
    }

    @Test
    public void weChatLogin() {
        loginDialog().findViewById(R.id.iv_login_wx).performClick();
        // The WeChat button only shows this toast here, so the rest of the flow is driven by
        // handing answers straight to WXEntryActivity.
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());
        // A user-cancel answer leads to a failure toast and a finishing entry activity; an OK
        // answer then logs in.
        Activity entry = wxAnswer(BaseResp.ErrCode.ERR_USER_CANCEL);
        toastIs("登录失败");
        assertTrue(entry.isFinishing());
        wxAnswer(BaseResp.ErrCode.ERR_OK);
        TestEnv.waitUntil(SPUtils::isLogin);
        assertTrue(SPUtils.getUser().name.startsWith("微信用户"));
        toastIs("登录成功");
    }

    /** A SendAuth answer as the WeChat app sends it to WXEntryActivity. */
    private static Activity wxAnswer(int errCode) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        // The code is different for each call because it is built from nanoTime.
        resp.code = "code" + System.nanoTime();
        Bundle b = new Bundle();
        resp.toBundle(b);
        // The content names the app's WeChat id. The message extras carry that content, the SDK
        // version and the sender package, plus an extra computed from those same three values.
        String content = "weixin://sendresp?appid=" + BasisInfo.getWxId(), pkg = "com.tencent.mm";
        int sdk = com.tencent.mm.opensdk.constants.Build.SDK_INT;
        Intent i = new Intent().putExtras(b).putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content).putExtra("_mmessage_sdkVersion", sdk)
                .putExtra("_mmessage_appPackage", pkg)
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, sdk, pkg));
        return Robolectric.buildActivity(WXEntryActivity.class, i).setup().get();
    }
}
