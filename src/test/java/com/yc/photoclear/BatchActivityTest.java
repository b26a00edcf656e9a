/*
 * Robolectric tests that drive the batch screen through its views. pick answers the system picker
 * and confirmation taps start and waits for the quota dialog. batch waits until the task manager
 * is idle and reads the batch of the first stored task. The tests cover a member's pause, resume
 * and export, a non-member sent to VipActivity, a short quota that trims the batch, and a logout
 * mid-run that fails the current photo and pauses the rest. setUp prepares the stub server and
 * resets the task store before each test.
 */
package com.yc.photoclear;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.rallalio.mylibrary.net.RetrofitServiceManager;
import com.yc.basis.utils.SPUtils;
import com.yc.photoclear.http.QuotaApi;
import com.yc.photoclear.task.ImageTaskManager;
import com.yc.photoclear.task.PhotoTask;
import com.yc.photoclear.task.TaskStore;
import com.yc.photoclear.ui.BatchActivity;
import com.yc.photoclear.ui.VipActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 9: the batch page, from the picker to export, and its membership and quota gates. */
@RunWith(RobolectricTestRunner.class)
public class BatchActivityTest {
    private BatchActivity activity;

    @Before
    public void setUp() throws Exception {
        TestEnv.server();
        TestEnv.resetTasks();
    }

    private Uri photo(String name, int width) throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        // Each photo is 30px high with the given width; the width is how the tests tell tasks
        // apart.
        return Uri.fromFile(TestEnv.photo(new File(dir, name), width, 30));
    }

    /** Taps 选择照片 and answers the system picker with these Uris. */
    private void pick(Uri... uris) {
        activity.findViewById(R.id.pc_batch_pick).performClick();
        // The first Uri builds the ClipData and the rest are added as items, so at least one Uri
        // is needed; duplicates are passed on for the screen to handle.
        ClipData clip = ClipData.newRawUri(null, uris[0]);
        for (int i = 1; i < uris.length; i++) clip.addItem(new ClipData.Item(uris[i]));
        Intent data = new Intent();
        data.setClipData(clip);
        // Answers the intent the pick tap just started, delivering the clip with RESULT_OK.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, data);
    }

    /** Taps start, waits for the quota reply and returns the confirmation dialog. */
    private AlertDialog confirmation() {
        activity.findViewById(R.id.pc_batch_start).performClick();
        // The dialog shows only after an asynchronous quota reply, so the test polls instead of
        // idling once.
        TestEnv.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static List<PhotoTask> batch() {
        // Waits for the manager to go idle so the states read back are final.
        TestEnv.waitUntil(() -> !ImageTaskManager.get().isBusy());
        return ImageTaskManager.batch(TaskStore.all().get(0).batchId);
    }

    @Test
    public void memberPicksProcessesPausesResumesAndExports() throws Exception {
        TestEnv.login(true);
        activity = Robolectric.buildActivity(BatchActivity.class).setup().get();
        List<Integer> order = new ArrayList<>();
        // Records each width once, on first finish, to check that photos finish in pick order.
        ImageTaskManager.get().observe(task -> {
            if (task.finished() && !order.contains(task.width)) order.add(task.width);
        });
        Uri a = photo("a.jpg", 40), b = photo("b.jpg", 50), c = photo("c.jpg", 60);
        // a is picked twice, yet the summary counts 3, so the screen drops the duplicate.
        pick(a, b, a, c);
        assertEquals("已选 3 张 · 长按照片可移除",
                ((TextView) activity.findViewById(R.id.pc_batch_summary)).getText().toString());
        ((Spinner) activity.findViewById(R.id.pc_batch_tool)).setSelection(1);
        AlertDialog dialog = confirmation();
        // Three photos can use at most 3 quota units.
        assertTrue(message(dialog), message(dialog).startsWith("3 张照片，最多使用 3 次额度"));
        // StubServer answers holding its own monitor: holding it stops the first photo at its quota
        // check, so the pause lands while that photo is current.
        synchronized (TestEnv.server()) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The first task reaches PREPARING, blocked at its quota check, before pause is
            // tapped.
            TestEnv.waitUntil(() -> "PREPARING".equals(batchState(0)));
            activity.findViewById(R.id.pc_batch_pause).performClick();
        }
        // Once the monitor is released the first photo completes; the other two stay paused and
        // were never submitted.
        List<PhotoTask> tasks = batch();
        assertEquals(3, tasks.size());
        assertEquals("COMPLETE", tasks.get(0).state);
        for (PhotoTask task : tasks.subList(1, 3)) {
            assertEquals("PAUSED", task.state);
            assertFalse(task.submitted);
        }
        dialog = confirmation();
        // Resuming counts only the 2 paused photos.
        assertTrue(message(dialog), message(dialog).startsWith("2 张照片"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (PhotoTask task : batch()) {
            assertEquals("COMPLETE", task.state);
            assertEquals("图像去雾", task.tool);
            // As if the album had refused them: only the in-app copies are kept.
            task.albumUri = null;
            // Saved, so the export step sees tasks with no album copy.
            TaskStore.save(task);
        }
        // 40, 50, 60: the pause and resume keep pick order.
        assertEquals(Arrays.asList(40, 50, 60), order);
        // Export should write each in-app copy to the album and set the saved message.
        activity.findViewById(R.id.pc_batch_export).performClick();
        for (PhotoTask task : batch()) {
            assertNotNull(task.albumUri);
            assertEquals("已保存至图库和手机相册", task.message);
        }
    }

    @Test
    public void nonMemberGetsVipAndShortQuotaTrimsTheBatch() throws Exception {
        TestEnv.login(false);
        activity = Robolectric.buildActivity(BatchActivity.class).setup().get();
        // A non-member's pick tap opens VipActivity and nothing else; the null next activity shows
        // no picker was started.
        activity.findViewById(R.id.pc_batch_pick).performClick();
        assertEquals(VipActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivity());

        TestEnv.login(true);
        QuotaApi quota = RetrofitServiceManager.getInstance().create(QuotaApi.class);
        // After 998 uses the dialog reports 2 remaining for today.
        for (int i = 0; i < 998; i++) quota.use().blockingFirst();
        Uri a = photo("a.jpg", 40), b = photo("b.jpg", 50), c = photo("c.jpg", 60);
        pick(a, b, c);
        AlertDialog dialog = confirmation();
        assertTrue(message(dialog), message(dialog).startsWith("今日剩余 2 次，仅处理前 2 张，其余照片不会提交。"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        List<PhotoTask> tasks = batch();
        // Only the first two photos in pick order (widths 40 and 50) become tasks; the third is
        // never submitted.
        assertEquals(2, tasks.size());
        assertEquals(40, tasks.get(0).width);
        assertEquals(50, tasks.get(1).width);
    }

    @Test
    public void batchStopsBeforeUploadWhenTheAccountChanges() throws Exception {
        TestEnv.login(true);
        activity = Robolectric.buildActivity(BatchActivity.class).setup().get();
        pick(photo("a.jpg", 40), photo("b.jpg", 50), photo("c.jpg", 60));
        AlertDialog dialog = confirmation();
        // Holding the server's monitor keeps the first photo's quota check pending while the
        // logout happens.
        synchronized (TestEnv.server()) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TestEnv.waitUntil(() -> "PREPARING".equals(batchState(0)));
            // Logged out while the first photo's quota check is in flight.
            SPUtils.loginOut();
        }
        List<PhotoTask> tasks = batch();
        // The current photo fails with the login message, and no photo was submitted.
        assertEquals("FAILED", tasks.get(0).state);
        assertEquals("批量处理需登录有效会员账号", tasks.get(0).message);
        for (PhotoTask task : tasks) assertFalse(task.submitted);
        for (PhotoTask task : tasks.subList(1, 3)) {
            assertEquals("PAUSED", task.state);
            assertEquals("后续照片已暂停：批量处理需登录有效会员账号", task.message);
        }
        // Another member may not resume them.
        TestEnv.login(true);
        // A different member tries to resume the paused photos.
        confirmation().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main looper so the refusal toast is posted before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请登录创建此批任务的会员账号后继续", ShadowToast.getTextOfLatestToast());
        assertFalse(ImageTaskManager.get().isBusy());
        for (PhotoTask task : batch().subList(1, 3)) assertEquals("PAUSED", task.state);
    }

    private static String batchState(int index) {
        List<PhotoTask> all = TaskStore.all();
        // Returns null while no task is stored, so waitUntil keeps polling instead of throwing.
        if (all.isEmpty()) return null;
        List<PhotoTask> tasks = ImageTaskManager.batch(all.get(0).batchId);
        return tasks.size() > index ? tasks.get(index).state : null;
    }
}
