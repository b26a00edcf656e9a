/*
 * Robolectric tests that drive single photo tasks through the real activities and ImageTaskManager
 * against the shared stub server, then check the task's stored state in TaskStore, the screen
 * texts and the saved bitmap. Each test logs in a fresh phone user, builds a task, either from the
 * UI or by journaling one straight into TaskStore, and runs the main looper through
 * TestEnv.waitUntil until the expected text or state appears. The server is shared by the whole
 * JVM, so uploads and task queries are checked as differences from counts taken during the test,
 * never as absolute numbers. Restarts are simulated by dropping the manager with
 * TestEnv.resetTasks and calling ImageTaskManager.get() again, after which the journaled tasks
 * show their recovered states.
 */
package com.yc.photoclear;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.rallalio.mylibrary.net.RetrofitServiceManager;
import com.yc.basis.utils.File10Util;
import com.yc.basis.utils.SPUtils;
import com.yc.photoclear.entity.MainEntity;
import com.yc.photoclear.http.QuotaApi;
import com.yc.photoclear.task.ImageTaskManager;
import com.yc.photoclear.task.ImageTransport;
import com.yc.photoclear.task.PhotoTask;
import com.yc.photoclear.task.TaskStore;
import com.yc.photoclear.ui.DealWithActivity;
import com.yc.photoclear.ui.EditPhotoActivity;
import com.yc.photoclear.ui.MainActivity;
import com.yc.photoclear.ui.ShareActivity;
import com.yc.photoclear.util.ToolInfo;
import com.yc.photoclear.widget.CompareView;
import com.yc.photoclear.widget.CropView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import stubserver.StubServer;

/** Jobs 5-8 and issue 7's rules: one photo through DealWithActivity, its edit, failures, follow-up and result page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTaskJobsTest {
    /**
     * JUnit deletes this folder after each test, so the photos written into it never carry over
     * between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // Besides returning the JVM-wide server, this clears FileProvider's cached roots, which
        // the share test needs because every Robolectric test gets new app folders.
        server = TestEnv.server();
        // Every test starts with no manager instance, so tasks and observers left by an earlier
        // test cannot reach this one.
        TestEnv.resetTasks();
    }

    /**
     * The count covers every test that has run in this JVM, so tests take a `before` value and
     * assert on the difference.
     */
    private int uploads() {
        return server.requestCount("/api/image/process");
    }

    /**
     * The cast fails if the id is not a TextView, which makes a wrong id show up as an error
     * instead of passing quietly.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits until the activity starts the target activity (other started intents are passed over). */
    static Intent opened(Activity activity, Class<?> target) {
        // A one-element array lets the lambda store the intent it pops, because a lambda can only
        // capture effectively final locals.
        Intent[] next = {null};
        // getNextStartedActivity removes each intent it returns, so any intents for other
        // activities that come before the target are lost.
        TestEnv.waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null
                && next[0].getComponent() != null && target.getName().equals(next[0].getComponent().getClassName()));
        return next[0];
    }

    /** Job 5: 拉伸恢复 on the home screen, the picker's photo, 开始, states in order, the result page. */
    @Test
    public void pickedPhotoIsProcessedAndOpensTheResult() throws Exception {
        TestEnv.login(false);
        File photo = TestEnv.photo(tmp.newFile("wide.jpg"), 400, 200);
        // setup() runs create, start and resume, so the home grid and its listeners exist before
        // the click.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((GridView) main.findViewById(R.id.gv_main)).performItemClick(null, 4, 4);
        // Grid position 4 starts the picker for a result; the test answers it at once with a file
        // URI instead of running a real picker.
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        DealWithActivity deal = Robolectric.buildActivity(DealWithActivity.class, opened(main, DealWithActivity.class)).setup().get();
        assertEquals("拉伸恢复", text(deal, R.id.tv_title));

        // A state's position in this list is its rank, so a sorted copy that equals the recorded
        // sequence shows the states never went backwards.
        List<String> order = Arrays.asList("PREPARING", "UPLOADING", "PROCESSING", "SAVING", "COMPLETE");
        List<Integer> seen = new ArrayList<>();
        // States missing from the list are recorded as -1, and the check that the first entry is
        // at least 0 catches one at the start.
        ImageTaskManager.get().observe(task -> seen.add(order.indexOf(task.state)));
        int before = uploads();
        deal.findViewById(R.id.tv_deal_with_cl).performClick();
        // This is checked right after the click, before the looper runs, so the stage text and the
        // disabled button have to be set synchronously by the click.
        assertEquals("正在准备图片", text(deal, R.id.pc_stage));
        assertFalse(deal.findViewById(R.id.tv_deal_with_cl).isEnabled());
        Intent share = opened(deal, ShareActivity.class);

        List<Integer> sorted = new ArrayList<>(seen);
        Collections.sort(sorted);
        assertEquals(sorted, seen);
        // The last recorded state must be index 4, COMPLETE, so a run that stops early or ends in
        // another state fails here.
        assertTrue(seen.get(0) >= 0 && seen.get(seen.size() - 1) == 4);
        PhotoTask task = TaskStore.get(share.getStringExtra("taskId"));
        assertEquals("COMPLETE", task.state);
        // Exactly one upload shows the start click did not send the photo twice.
        assertEquals(before + 1, uploads());
        // The gallery copy has to sit directly in the app's image base folder, not in a subfolder.
        assertEquals(new File(File10Util.getBasePath("image")), new File(task.gallery).getParentFile());
        // stretch_restore resamples a 2:1 photo to the nearest common ratio, 16:9
        Bitmap result = BitmapFactory.decodeFile(task.gallery);
        // A 400×200 photo at height 200 resized to 16:9 gives 200 × 16 / 9 ≈ 355.6, so the width
        // rounds to 356.
        assertEquals(356, result.getWidth());
        assertEquals(200, result.getHeight());
        ShareActivity page = Robolectric.buildActivity(ShareActivity.class, share).setup().get();
        assertFalse(page.isFinishing());
        // The status line starts with the tool name and the output size, so it agrees with the
        // bitmap that was just decoded.
        assertTrue(text(page, R.id.pc_save_status).startsWith("拉伸恢复 · 356 × 200"));
    }

    /**
     * The intent supplies the same extras the home screen would, so tests can open
     * DealWithActivity on any file without the picker; index 5 and the entity's 5 agree.
     */
    static Intent dealIntent(String path) {
        return new Intent(RuntimeEnvironment.getApplication(), DealWithActivity.class).putExtra("path", path)
                .putExtra("index", 5).putExtra("MainEntity", new MainEntity("拉伸恢复", R.drawable.pc_ic_restore, 5));
    }

    /** Job 5 failures and issue 7's 400: each ends FAILED with its message; only the unknown op reaches the server. */
    @Test
    public void unreadablePhotoUnknownOpAndNoQuotaEndFailed() throws Exception {
        TestEnv.login(false);
        File bad = tmp.newFile("bad.jpg");
        // The file exists but holds text, so decoding fails before any upload, which the unchanged
        // upload count below confirms.
        Files.write(bad.toPath(), "not a photo".getBytes());
        int before = uploads();
        DealWithActivity deal = Robolectric.buildActivity(DealWithActivity.class, dealIntent(bad.getPath())).setup().get();
        deal.findViewById(R.id.tv_deal_with_cl).performClick();
        TestEnv.waitUntil(() -> text(deal, R.id.tv_deal_with_cl).equals("重试处理"));
        assertEquals("照片读取失败，请重新选择", text(deal, R.id.pc_task_message));
        assertEquals("处理未完成", text(deal, R.id.pc_stage));
        assertEquals(before, uploads());

        File photo = TestEnv.photo(tmp.newFile("p.jpg"), 64, 48);
        // Starting the manager directly with an op name the server does not know lets the photo
        // reach the server, so the task is marked submitted and the upload count rises by one.
        PhotoTask unknown = ImageTaskManager.get().start(photo.getPath(), 5, "拉伸恢复", "no_such_op");
        TestEnv.waitUntil(() -> !ImageTaskManager.get().isBusy());
        PhotoTask failed = TaskStore.get(unknown.id);
        assertEquals("FAILED", failed.state);
        assertTrue(failed.submitted);
        assertEquals("不支持的处理类型", failed.message);
        assertEquals(before + 1, uploads());

        QuotaApi quota = RetrofitServiceManager.getInstance().create(QuotaApi.class);
        // Reads the remaining daily quota and spends it one call at a time, so the next task is
        // refused for quota; a quota already at zero skips the loop.
        for (int left = quota.check().blockingFirst().getRemaining(); left > 0; left--) quota.use().blockingFirst();
        DealWithActivity empty = Robolectric.buildActivity(DealWithActivity.class, dealIntent(photo.getPath())).setup().get();
        empty.findViewById(R.id.tv_deal_with_cl).performClick();
        TestEnv.waitUntil(() -> text(empty, R.id.tv_deal_with_cl).equals("重试处理"));
        assertEquals("今日额度已用完，请明天再试", text(empty, R.id.pc_task_message));
        // Still only the unknown-op upload: the quota refusal comes before the photo is sent.
        assertEquals(before + 1, uploads());
    }

    /** Job 6: crop 1:1 and rotate on EditPhotoActivity, 完成 hands a new draft back, the result keeps its shape. */
    @Test
    public void editedDraftIsProcessedInItsCroppedShape() throws Exception {
        TestEnv.login(false);
        File photo = TestEnv.photo(tmp.newFile("wide.jpg"), 400, 200);
        DealWithActivity deal = Robolectric.buildActivity(DealWithActivity.class, dealIntent(photo.getPath())).setup().get();
        deal.findViewById(R.id.pc_edit).performClick();
        Intent edit = shadowOf(deal).getNextStartedActivityForResult().intent;
        EditPhotoActivity editor = Robolectric.buildActivity(EditPhotoActivity.class, edit).setup().get();
        CropView crop = editor.findViewById(R.id.pc_crop);
        // The crop rectangle stays empty until the editor has loaded the photo, so tapping the
        // ratio before then would act on nothing.
        TestEnv.waitUntil(() -> !crop.cropPixels().isEmpty());
        editor.findViewById(R.id.pc_ratio_square).performClick();
        editor.findViewById(R.id.pc_rotate).performClick();
        // After the quarter turn the 400×200 picture is 200 wide and 400 tall, and the 1:1 crop is
        // the 200-pixel square at rows 100 to 300.
        assertEquals(new Rect(0, 100, 200, 300), crop.cropPixels());
        editor.findViewById(R.id.pc_edit_done).performClick();
        // The result intent is only available once the editor finishes, and writing the draft
        // happens off the main thread.
        TestEnv.waitUntil(editor::isFinishing);
        Intent data = shadowOf(editor).getResultIntent();
        String draft = data.getStringExtra("path");
        // The edit goes into a new draft file, so the picked photo is left as it was.
        assertNotEquals(photo.getPath(), draft);
        shadowOf(deal).receiveResult(edit, Activity.RESULT_OK, data);

        deal.findViewById(R.id.tv_deal_with_cl).performClick();
        PhotoTask task = TaskStore.get(opened(deal, ShareActivity.class).getStringExtra("taskId"));
        Bitmap result = BitmapFactory.decodeFile(task.gallery);
        assertEquals(200, result.getWidth());
        assertEquals(200, result.getHeight());
        // turned a quarter: the red left half is now on top, the blue right half below
        assertTrue(Color.red(result.getPixel(100, 20)) > 150 && Color.blue(result.getPixel(100, 180)) > 150);
        // Once processing completes the draft file is removed, so edits leave no temporary files
        // behind.
        assertFalse(new File(draft).exists());
    }

    /** A stored task for a 400x200 photo already copied into its private input, as the app journals one. */
    private static PhotoTask journal(String state, boolean submitted) throws Exception {
        // Fields are set by hand to match the journal the app keeps, so tests can start from any
        // state without running the earlier steps.
        PhotoTask task = new PhotoTask();
        task.id = UUID.randomUUID().toString();
        task.recoveryKey = "key-" + task.id;
        task.authenticated = true;
        task.ownerUserId = SPUtils.getUserId();
        task.type = 5;
        task.tool = "拉伸恢复";
        task.op = "stretch_restore";
        // The photo is written to the task's private input path, the file that ImageTransport
        // uploads.
        task.source = TestEnv.photo(TaskStore.input(task), 400, 200).getPath();
        task.state = state;
        task.submitted = submitted;
        TaskStore.save(task);
        return task;
    }

    /** The server processes and keeps the task's upload, as when the app sent it before. */
    private static void upload(PhotoTask task, boolean answerArrived) throws Exception {
        // Runs a real upload of this task, so the server registers its request ID and keeps its
        // result.
        new ImageTransport().submit(task, () -> { });
        // Removing the result file makes it look as if the server's reply never came back; the
        // assert checks that the submit really wrote it.
        if (!answerArrived) assertTrue(TaskStore.result(task).delete());
    }

    static DealWithActivity dealFor(String taskId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DealWithActivity.class).putExtra("taskId", taskId);
        return Robolectric.buildActivity(DealWithActivity.class, intent).setup().get();
    }

    /** Job 7: a restart mid-upload leaves the task UNCERTAIN; a member's 查询处理结果 gets the kept result, no new upload. */
    @Test
    public void interruptedUploadIsQueriedBackForAMember() throws Exception {
        // A member login is needed because the cloud query is refused with 403 for anyone who is
        // not a member.
        TestEnv.login(true);
        PhotoTask task = journal("UPLOADING", true);
        upload(task, false);
        // A task journaled as not yet submitted, which recovery should treat differently from the
        // uploading one.
        PhotoTask unsent = journal("PREPARING", false);
        TestEnv.resetTasks();
        // A fresh get() after the reset builds a new manager, and the two asserts that follow show
        // it has already recovered both journaled tasks.
        ImageTaskManager.get();
        assertEquals("UNCERTAIN", TaskStore.get(task.id).state);
        // Nothing was sent for this task, so it cannot have used quota and becomes an ordinary
        // failure, not UNCERTAIN.
        assertEquals("FAILED", TaskStore.get(unsent.id).state);
        DealWithActivity deal = dealFor(task.id);
        assertEquals("应用曾被系统关闭。请先找回结果，避免重复消耗额度。", text(deal, R.id.pc_task_message));
        assertEquals("查询处理结果", text(deal, R.id.tv_deal_with_cl));
        int before = uploads();
        deal.findViewById(R.id.tv_deal_with_cl).performClick();
        PhotoTask done = TaskStore.get(opened(deal, ShareActivity.class).getStringExtra("taskId"));
        assertEquals("COMPLETE", done.state);
        assertEquals(356, done.width);
        // No new upload: the result comes only from the single query to the task's endpoint
        // checked next.
        assertEquals(before, uploads());
        assertEquals(1, server.requestCount("/api/image/tasks/" + task.id));
    }

    /** Issue 7: a repeated request ID (409) ends UNCERTAIN, a non-member's query gets 403, 重新处理 starts a new task. */
    @Test
    public void repeatedRequestIdIsUncertainAndANonMemberStartsANewTask() throws Exception {
        TestEnv.login(false);
        // The journal says FAILED and not submitted, but upload() has already sent the same
        // request ID, so retrying reuses an ID the server has seen.
        PhotoTask task = journal("FAILED", false);
        upload(task, false);
        DealWithActivity deal = dealFor(task.id);
        assertEquals("重试处理", text(deal, R.id.tv_deal_with_cl));
        int before = uploads();
        deal.findViewById(R.id.tv_deal_with_cl).performClick();
        TestEnv.waitUntil(() -> text(deal, R.id.tv_deal_with_cl).equals("查询处理结果"));
        assertEquals("UNCERTAIN", TaskStore.get(task.id).state);
        assertEquals("任务状态待确认，请稍后查询结果", text(deal, R.id.pc_task_message));
        // The retry did reach the process endpoint; the server's refusal of the repeated ID is
        // what leaves the task UNCERTAIN.
        assertEquals(before + 1, uploads());

        // The second click on the same button now sends a query, because the button's text has
        // changed to the query action.
        deal.findViewById(R.id.tv_deal_with_cl).performClick();
        TestEnv.waitUntil(() -> text(deal, R.id.pc_task_message).startsWith("云端找回仅限有效会员")
                && deal.findViewById(R.id.pc_new_task).getVisibility() == View.VISIBLE);
        assertEquals("UNCERTAIN", TaskStore.get(task.id).state);
        // The 403 query changes nothing: the task stays UNCERTAIN after exactly one query.
        assertEquals(1, server.requestCount("/api/image/tasks/" + task.id));
        deal.findViewById(R.id.pc_new_task).performClick();
        // Starting a new task needs a confirmation in a dialog before it uploads again.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_ok).performClick();
        String id = opened(deal, ShareActivity.class).getStringExtra("taskId");
        assertNotEquals(task.id, id);
        assertEquals("COMPLETE", TaskStore.get(id).state);
        // Two uploads since `before`: the rejected retry and the new task.
        assertEquals(before + 2, uploads());
    }

    /** Job 7: a result kept on the phone but not saved (SAVE_FAILED after a restart) is saved again, the server sees nothing. */
    @Test
    public void saveFailedTaskIsSavedAgainWithoutARequest() throws Exception {
        TestEnv.login(false);
        // A SAVING task whose result file is kept, so after the restart only the gallery save
        // remains to be done.
        PhotoTask task = journal("SAVING", true);
        upload(task, true);
        TestEnv.resetTasks();
        ImageTaskManager.get();
        DealWithActivity deal = dealFor(task.id);
        assertEquals("保存待重试", text(deal, R.id.pc_stage));
        assertEquals("重新保存结果", text(deal, R.id.tv_deal_with_cl));
        int before = uploads();
        deal.findViewById(R.id.tv_deal_with_cl).performClick();
        PhotoTask done = TaskStore.get(opened(deal, ShareActivity.class).getStringExtra("taskId"));
        assertEquals("COMPLETE", done.state);
        // The gallery copy is byte-for-byte the kept result, so the result was not decoded and
        // encoded again.
        assertArrayEquals(Files.readAllBytes(TaskStore.result(task).toPath()), Files.readAllBytes(new File(done.gallery).toPath()));
        assertEquals(before, uploads());
        // Neither the upload endpoint nor the task query endpoint is called.
        assertEquals(0, server.requestCount("/api/image/tasks/" + task.id));
    }

    /** Job 8: the slider and the divider follow each other; share, 保存到手机相册 and 继续优化 on ShareActivity. */
    @Test
    public void resultPageComparesSharesSavesAndContinues() throws Exception {
        TestEnv.login(false);
        File photo = TestEnv.photo(tmp.newFile("wide.jpg"), 400, 200);
        // Started without the UI, so the result page is opened directly on a finished task.
        String id = ImageTaskManager.get().start(photo.getPath(), 5, "拉伸恢复", "stretch_restore").id;
        // finished() is used instead of checking COMPLETE so that a failed run reaches the
        // assertions below and fails there, rather than timing out.
        TestEnv.waitUntil(() -> TaskStore.get(id).finished());
        File gallery = new File(TaskStore.get(id).gallery);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class).putExtra("taskId", id);
        ShareActivity page = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        CompareView compare = page.findViewById(R.id.pc_compare);
        SeekBar slider = page.findViewById(R.id.pc_compare_slider);
        assertEquals(View.VISIBLE, slider.getVisibility());
        // The assertion shows the slider runs in percent: progress 20 gives a divider fraction of
        // 0.2.
        slider.setProgress(20);
        assertEquals(0.2f, compare.fraction(), 1e-6);
        // A touch at three quarters of the view's width should move the slider to 75, which shows
        // that dragging the divider updates the slider.
        float x = compare.getWidth() * 0.75f, y = compare.getHeight() / 2f;
        compare.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // The move is 9 ms after the down event at the same point; the check on the slider comes
        // after it.
        compare.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_MOVE, x, y, 0));
        assertEquals(75, slider.getProgress());

        page.findViewById(R.id.tv_share).performClick();
        Intent chooser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        // Without the read grant the receiving app could not open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        ContentResolver resolver = page.getContentResolver();
        // Reading through the ContentResolver checks that the URI resolves to the gallery file's
        // exact bytes.
        try (InputStream in = resolver.openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(gallery.toPath()), in.readAllBytes());
        }

        // removed from the phone's album, 保存到手机相册 puts it back
        String first = TaskStore.get(id).albumUri;
        // Exactly one row is deleted, so the saved album entry existed before the test removed it.
        assertEquals(1, resolver.delete(Uri.parse(first), null, null));
        page.findViewById(R.id.pc_save_again).performClick();
        // The save-again click runs through the manager, so the check waits for the manager to be
        // idle and not for a view.
        TestEnv.waitUntil(() -> !ImageTaskManager.get().isBusy());
        String again = TaskStore.get(id).albumUri;
        // A fresh album entry is written; the deleted URI is not reused.
        assertNotEquals(first, again);
        try (InputStream in = resolver.openInputStream(Uri.parse(again))) {
            assertArrayEquals(Files.readAllBytes(gallery.toPath()), in.readAllBytes());
        }

        page.findViewById(R.id.pc_continue).performClick();
        ListView tools = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // List position 5 in the continue dialog opens the tool shown in the next two assertions.
        tools.performItemClick(null, 5, 5);
        DealWithActivity deal = Robolectric.buildActivity(DealWithActivity.class, opened(page, DealWithActivity.class)).setup().get();
        assertEquals("图像上色", text(deal, R.id.tv_title));
        assertEquals(ToolInfo.description(7), text(deal, R.id.pc_tool_help));
        // The next tool starts from the processed gallery file, not from the original photo.
        assertEquals(gallery.getPath(), deal.getIntent().getStringExtra("path"));
    }
}
