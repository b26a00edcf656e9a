/*
 * Checks the history list and the in-app gallery against tasks that ImageTaskManager actually ran,
 * with the server and a member login set up before each test. Helpers write small photos into the
 * cache dir, start a task, wait until the manager is no longer busy, and read the stored PhotoTask
 * back from TaskStore. The history test covers newest-first order, which screen each row opens,
 * and deletion by long press through a confirm dialog, including refusal while a task runs. The
 * gallery test covers ordering by file time, captions with the output size, opening the share
 * screen, and deleting a multi-selection.
 */
package com.yc.photoclear;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.yc.basis.dialog.CommonDialog;
import com.yc.photoclear.task.ImageTaskManager;
import com.yc.photoclear.task.PhotoTask;
import com.yc.photoclear.task.TaskStore;
import com.yc.photoclear.ui.BatchActivity;
import com.yc.photoclear.ui.HistoryActivity;
import com.yc.photoclear.ui.MyGalleryActivity;
import com.yc.photoclear.ui.ShareActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;

/** Jobs 10 and 11: the history list and the in-app gallery over tasks the manager really ran. */
@RunWith(RobolectricTestRunner.class)
public class HistoryGalleryTest {

    @Before
    public void setUp() throws Exception {
        TestEnv.server();
        TestEnv.resetTasks();
        TestEnv.login(true);
    }

    /**
     * Writes a test photo of the given width and height 30 into the app cache and returns its file
     * URI string, the form start and startBatch are given here.
     */
    private static String photo(String name, int width) throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        return Uri.fromFile(TestEnv.photo(new File(dir, name), width, 30)).toString();
    }

    /** Processes a photo with 高清放大 (doubles the size) and waits for the result. */
    private static PhotoTask process(String name, int width) throws Exception {
        // Only the id of the returned task is kept, because the record is read again from
        // TaskStore once the run has ended.
        String id = ImageTaskManager.get().start(photo(name, width), 4, "高清放大", "quality_enhance").id;
        // The manager no longer being busy is taken as the end of the run, and the task must then
        // be COMPLETE.
        TestEnv.waitUntil(() -> !ImageTaskManager.get().isBusy());
        PhotoTask task = TaskStore.get(id);
        assertEquals("COMPLETE", task.state);
        return task;
    }

    private static Intent opened(Activity activity, Class<?> screen) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Calls the listener directly with a null view and an id equal to the position, which is
     * enough for a handler that only uses the position.
     */
    private static void longPress(AdapterView<?> list, int position) {
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
    }

    private static CommonDialog dialog() {
        return (CommonDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void historyListsNewestFirstOpensAndDeletes() throws Exception {
        PhotoTask single = process("a.jpg", 40);
        String batchId = ImageTaskManager.get().startBatch(
                Collections.singletonList(photo("b.jpg", 50)), 2, "图像去雾", "dehaze");
        TestEnv.waitUntil(() -> !ImageTaskManager.get().isBusy());
        HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        AdapterView<?> list = activity.findViewById(R.id.pc_history_list);
        assertEquals(2, list.getCount());
        // Row 0 is the batch started last, so the newest comes first; a batch row opens
        // BatchActivity with batchId, and a single task row opens ShareActivity with taskId.
        list.performItemClick(null, 0, 0);
        assertEquals(batchId, opened(activity, BatchActivity.class).getStringExtra("batchId"));
        list.performItemClick(null, 1, 1);
        assertEquals(single.id, opened(activity, ShareActivity.class).getStringExtra("taskId"));

        // Cancel keeps the record and both rows; OK removes the record from TaskStore, and the
        // list refreshes to the one remaining batch row.
        longPress(list, 1);
        dialog().findViewById(R.id.tv_dialog_cancel).performClick();
        assertNotNull(TaskStore.get(single.id));
        assertEquals(2, list.getCount());
        longPress(list, 1);
        dialog().findViewById(R.id.tv_dialog_ok).performClick();
        assertNull(TaskStore.get(single.id));
        assertEquals(1, list.getCount());
        assertEquals(batchId, ((PhotoTask) list.getItemAtPosition(0)).batchId);

        // A running task (its quota check held: StubServer answers holding its own monitor) stays.
        CommonDialog last = dialog();
        synchronized (TestEnv.server()) {
            String id = ImageTaskManager.get().start(photo("c.jpg", 60), 4, "高清放大", "quality_enhance").id;
            // Holding the server's monitor stalls the new task at its quota check, so it stays
            // running while the list already shows it, bringing the count back to 2.
            TestEnv.waitUntil(() -> list.getCount() == 2);
            longPress(list, 0);
            // A long press on a running row only shows this toast; no dialog opens and the record
            // stays.
            assertEquals("请等待当前任务结束后再删除记录", ShadowToast.getTextOfLatestToast());
            assertSame(last, dialog());
            assertNotNull(TaskStore.get(id));
        }
        // Waits after the lock is released so the held task can finish before the next test resets
        // state.
        TestEnv.waitUntil(() -> !ImageTaskManager.get().isBusy());
    }

    /** The base's empty-state text over the content, if shown. */
    private static boolean empty(Activity activity) {
        // Only direct children of the content frame are scanned, so an empty-state text nested
        // deeper would not be found.
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child instanceof TextView && "暂无数据".equals(((TextView) child).getText().toString())) return true;
        }
        return false;
    }

    private static String caption(AdapterView<?> grid, int position) {
        // Builds a fresh row through the adapter rather than reading a laid-out child, so any
        // position works whether or not it is on screen.
        View row = grid.getAdapter().getView(position, null, grid);
        return ((TextView) row.findViewById(R.id.pc_gallery_caption)).getText().toString();
    }

    @Test
    public void galleryShowsNewestFirstOpensAndDeletesSelection() throws Exception {
        ActivityController<MyGalleryActivity> controller = Robolectric.buildActivity(MyGalleryActivity.class).setup();
        MyGalleryActivity activity = controller.get();
        AdapterView<?> grid = activity.findViewById(R.id.gv_two);
        // The gallery starts empty and only shows new results after a pause and resume, so it
        // reloads its files on resume.
        assertTrue(empty(activity));
        PhotoTask first = process("a.jpg", 40);
        controller.pause().resume();
        assertFalse(empty(activity));
        assertEquals(1, grid.getCount());
        // Backdating the first file by a minute makes the second one newer, so position 0 must be
        // the second result: order follows modification time.
        assertTrue(new File(first.gallery).setLastModified(System.currentTimeMillis() - 60000));
        PhotoTask second = process("b.jpg", 50);
        controller.pause().resume();
        assertEquals(second.gallery, grid.getItemAtPosition(0));
        assertEquals(first.gallery, grid.getItemAtPosition(1));
        // Captions give the output size, which is the input size doubled: 50×30 becomes 100×60 and
        // 40×30 becomes 80×60.
        assertTrue(caption(grid, 0), caption(grid, 0).startsWith("高清放大 · 100×60\n"));
        assertTrue(caption(grid, 1), caption(grid, 1).startsWith("高清放大 · 80×60\n"));

        grid.performItemClick(null, 1, 1);
        Intent intent = opened(activity, ShareActivity.class);
        assertEquals(first.gallery, intent.getStringExtra("photo"));
        assertEquals(first.id, intent.getStringExtra("taskId"));

        TextView right = activity.findViewById(R.id.tv_title_right);
        // The title's right action switches to selection mode, where taps select instead of open
        // and the title shows the count. Tapping it again asks to delete the selection; confirming
        // removes both files and both records and brings back the empty text.
        right.performClick();
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 1, 1);
        assertEquals("已选 2 张 · 点此取消",
                ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        right.performClick();
        dialog().findViewById(R.id.tv_dialog_ok).performClick();
        for (PhotoTask task : new PhotoTask[]{first, second}) {
            assertFalse(new File(task.gallery).exists());
            assertNull(TaskStore.get(task.id));
        }
        assertEquals(0, grid.getCount());
        assertTrue(empty(activity));
    }
}
