package com.yc.photoclear;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.widget.EditText;

import androidx.drawerlayout.widget.DrawerLayout;

import com.yc.basis.dialog.ReportDialog;
import com.yc.basis.http.BasisInfo;
import com.yc.photoclear.ui.LoginActivity;
import com.yc.photoclear.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Issue 4: clicks wired only through android:onClick reach baseClick; the drawer's feedback dialog. */
@RunWith(RobolectricTestRunner.class)
public class BaseScreensTest {
    private MainActivity main;

    @Before
    public void setUp() {
        TestEnv.server();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void layoutOnClickButtonsReachBaseClick() {
        DrawerLayout drawer = main.findViewById(R.id.dl_main);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        main.findViewById(R.id.iv_main_wd).performClick();
        // Nothing draws here, so the drawer's slide is stepped frame by frame as drawing would.
        for (int i = 0; i < 100 && !drawer.isDrawerOpen(Gravity.START); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(Gravity.START));

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tv_login_dl).performClick();
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
    }

    /** Opens 意见反馈 from the drawer, writes the text and taps send. */
    private Dialog send(String text) {
        main.findViewById(R.id.tv_me_jb).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ReportDialog && dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.et_report_msg)).setText(text);
        dialog.findViewById(R.id.tv_dialog_ok).performClick();
        return dialog;
    }

    @Test
    public void feedbackMailsTheTextOrCopiesItWithoutAMailApp() {
        Dialog dialog = send("  照片保存不了  ");
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals(BasisInfo.email, mail.getData().getSchemeSpecificPart());
        assertEquals("照片保存不了", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(dialog.isShowing());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        dialog = send("照片保存不了");
        assertNull(shadowOf(main).getNextStartedActivity());
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(BasisInfo.email + "\n照片保存不了", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("未找到邮件应用，已复制客服邮箱和反馈内容，请通过邮箱发送", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
    }
}
