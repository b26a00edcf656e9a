/*
 * Drives the main screen's side drawer under Robolectric for a logged-in member. It opens the
 * drawer from the main screen, checks the profile texts, and toggles the ad switch. It then
 * follows the membership and feedback entries, and finally logs out and checks the logged-out
 * state. All steps run in order on one activity, so each step sees what the earlier ones left
 * behind, such as the started-activity queue and the latest dialog.
 */
package com.yc.photoclear;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.yc.basis.dialog.ReportDialog;
import com.yc.basis.http.BasisInfo;
import com.yc.basis.utils.SPUtils;
import com.yc.photoclear.dialog.LoginDialog;
import com.yc.photoclear.ui.MainActivity;
import com.yc.photoclear.ui.VipActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Job 15: the drawer (MeFragment) for a member, feedback, logout. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    /**
     * The activity the text and click helpers read from; the test sets it before calling them, and
     * any earlier call would fail on null.
     */
    private MainActivity a;

    @Before
    public void reset() throws Exception {
        TestEnv.resetTasks();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        a.findViewById(id).performClick();
    }

    /**
     * Opens the feedback dialog from its drawer entry, types msg and presses OK, then returns that
     * dialog so the caller can check whether OK closed it.
     */
    private Dialog feedback(String msg) {
        click(R.id.tv_me_jb);
        Dialog d = ShadowDialog.getLatestDialog();
        // The newest dialog must be the visible report dialog; otherwise the text would go into
        // the wrong window.
        assertTrue(d instanceof ReportDialog && d.isShowing());
        ((EditText) d.findViewById(R.id.et_report_msg)).setText(msg);
        d.findViewById(R.id.tv_dialog_ok).performClick();
        return d;
    }

    @Test
    public void drawerForMember() {
        TestEnv.login(true);
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        DrawerLayout drawer = a.findViewById(R.id.dl_main);
        click(R.id.iv_main_wd);
        // The slide settles in draw (computeScroll): let its time pass, then draw once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        a.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        // Runs the callbacks that the draw queued, so the drawer state is final before
        // isDrawerOpen is asked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        assertEquals(SPUtils.getUser().name, text(R.id.tv_me_name));
        assertEquals("退出登录", text(R.id.tv_me_login));
        assertTrue(text(R.id.tv_me_vip).contains("到期时间:"));
        // The contact line's first URL span must be a mailto link built from BasisInfo.email.
        assertEquals("mailto:" + BasisInfo.email, ((TextView) a.findViewById(R.id.linkTv)).getUrls()[0].getURL());

        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_me_kg).getVisibility());
        // The ad switch starts on, and each click flips both the stored flag and the icon's
        // selected state, so two clicks return to the start.
        assertTrue(SPUtils.getAd());
        click(R.id.iv_me_kg);
        assertFalse(SPUtils.getAd() || a.findViewById(R.id.iv_me_kg).isSelected());
        click(R.id.iv_me_kg);
        assertTrue(SPUtils.getAd() && a.findViewById(R.id.iv_me_kg).isSelected());

        click(R.id.tv_me_vip);
        assertEquals(VipActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // The surrounding spaces are gone in the mail text, so the message is trimmed before
        // sending; the mailto data's scheme-specific part is the address.
        Dialog d = feedback(" 很好用 ");
        Intent mail = shadowOf(a).getNextStartedActivity();
        assertEquals(BasisInfo.email, mail.getData().getSchemeSpecificPart());
        assertEquals("很好用", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(d.isShowing());
        // With checkActivities(true), starting an intent that nothing resolves throws, as on a
        // device with no mail app. The dialog then stays open, the address and message are copied
        // to the clipboard joined by a newline, and a toast is shown.
        shadowOf(a.getApplication()).checkActivities(true);
        assertTrue(feedback("没有邮件应用").isShowing());
        ClipboardManager clip = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(BasisInfo.email + "\n没有邮件应用", clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("未找到邮件应用"));
        d.dismiss();

        // While logged in, this entry logs out: the name and VIP texts switch to their logged-out
        // forms and the ad switch row is hidden.
        click(R.id.tv_me_login);
        assertFalse(SPUtils.isLogin());
        assertEquals("未登录", text(R.id.tv_me_name));
        assertEquals("会员中心", text(R.id.tv_me_vip));
        assertEquals(View.GONE, a.findViewById(R.id.ll_me_kg).getVisibility());
        // Once logged out, the same entry shows the login dialog instead.
        click(R.id.tv_me_login);
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoginDialog);
    }
}
