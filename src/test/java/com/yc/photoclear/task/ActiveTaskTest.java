/*
 * Tests the home screen's history line while a task runs, and the credentials ImageTransport sends
 * with an upload. The first test installs a manager whose quota check blocks on a latch, which
 * holds the task in its first stage while the text is read. The second points a transport at a
 * local HTTP server that answers every upload with 401 and records each Authorization header, then
 * checks that only a rejected authenticated task logs the user out.
 */
package com.yc.photoclear.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.rallalio.mylibrary.net.RetrofitServiceManager;
import com.sun.net.httpserver.HttpServer;
import com.yc.basis.utils.SPUtils;
import com.yc.photoclear.MyApp;
import com.yc.photoclear.R;
import com.yc.photoclear.TestEnv;
import com.yc.photoclear.ui.MainActivity;
import com.yc.photoclear.util.ToolInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

/** Job 1's history line, and ImageTransport's credentials (issue 3) and 401 (job 16). */
@RunWith(RobolectricTestRunner.class)
public class ActiveTaskTest {

    @Before
    public void freshTasks() throws Exception {
        // Each test starts without a manager, so the one installed by reflection below is the only
        // instance in use.
        TestEnv.resetTasks();
    }

    /** Job 1: while a task runs the home history line shows it, and the prompt comes back when it ends. */
    @Test
    public void historyLineShowsTheActiveTask() throws Exception {
        TestEnv.server();
        CountDownLatch quotaAnswer = new CountDownLatch(1);
        Field instance = ImageTaskManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The quota check waits on the latch, so the task cannot go past preparing until the test
        // releases it.
        instance.set(null, new ImageTaskManager(new ImageTransport(), quotaAnswer::await, false));
        // A small 40×30 photo in the app's cache folder, enough for a task that should finish
        // quickly.
        File photo = TestEnv.photo(new File(MyApp.context.getCacheDir(), "h.jpg"), 40, 30);
        String id = ImageTaskManager.get().start(photo.getAbsolutePath(), 0, ToolInfo.NAMES[0], ToolInfo.OPS[0]).id;

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView history = activity.findViewById(R.id.pc_home_history);
        // While the quota check is blocked the line shows tool 0's name and the preparing stage.
        TestEnv.waitUntil(() -> history.getText().toString().equals("清晰度增强 · 正在准备图片 →"));
        // Releasing the latch lets the task finish; the line then goes back to its prompt and the
        // task is stored as COMPLETE.
        quotaAnswer.countDown();
        TestEnv.waitUntil(() -> history.getText().toString().equals("处理记录 · 会员云端找回 →"));
        assertEquals("COMPLETE", TaskStore.get(id).state);
    }

    /** Issue 3 / job 16: an upload carries its task's token (none when anonymous); a 401 for that token logs out. */
    @Test
    public void uploadSendsTheTaskTokenAndItsRejectionLogsOut() throws Exception {
        TestEnv.server();
        TestEnv.login(false);
        List<String> sent = new ArrayList<>();
        // Port 0 lets the system choose a free port, which is read back when the transport is
        // built.
        HttpServer local = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        local.createContext("/api/image/process", ex -> {
            synchronized (sent) {
                sent.add(ex.getRequestHeaders().getFirst("Authorization"));
            }
            // The request body is read in full before replying, so the client has finished sending
            // the photo before it gets the 401.
            ex.getRequestBody().readAllBytes();
            byte[] body = "{\"error\":\"登录已失效\"}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(401, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        local.start();
        try {
            // Uses the app's own image client but sends to the local server, so headers come from
            // ImageTransport and not from the stub server.
            ImageTransport transport = new ImageTransport(RetrofitServiceManager.getInstance().imageClient(),
                    "http://127.0.0.1:" + local.getAddress().getPort());
            // A 401 for an anonymous task is thrown as an Outcome, but the user stays logged in
            // because no token was sent.
            assertThrows(ImageTransport.Outcome.class, () -> transport.submit(task(false), () -> { }));
            // Logout is posted to the main looper, so the looper is idled before the login state
            // is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(SPUtils.isLogin());

            String token = SPUtils.getToken();
            ImageTransport.Outcome outcome = assertThrows(ImageTransport.Outcome.class,
                    () -> transport.submit(task(true), () -> { }));
            assertEquals("登录已过期，请重新登录后查询原任务，不要重新处理", outcome.getMessage());
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(SPUtils.isLogin());
            // Both login stores must be cleared, the app's and the library's, so neither one still
            // counts the user as logged in.
            assertFalse(com.rallalio.mylibrary.util.SPUtils.isLogin(MyApp.context));
            synchronized (sent) {
                // Anonymous tasks send no Authorization header; authenticated ones send the token
                // that was current before the logout.
                assertEquals(java.util.Arrays.asList(null, "Bearer " + token), sent);
            }
        } finally {
            local.stop(0);
        }
    }

    /**
     * Builds the smallest task an upload needs: an id, tool 2's op, a recovery key and a 20×20
     * input photo; the owner is set only for authenticated tasks.
     */
    private static PhotoTask task(boolean authenticated) throws Exception {
        PhotoTask task = new PhotoTask();
        task.id = UUID.randomUUID().toString();
        task.op = ToolInfo.OPS[2];
        task.recoveryKey = "key";
        task.authenticated = authenticated;
        task.ownerUserId = authenticated ? SPUtils.getUserId() : null;
        TestEnv.photo(TaskStore.input(task), 20, 20);
        return task;
    }
}
