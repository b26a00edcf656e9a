/*
 * Tests the home screen and HttpData's quota handling under Robolectric with TestEnv's server. The
 * tests cover the tool grid and quota line, the long-press description dialog, and which gate a
 * tool tap triggers: login, picker or VIP. They also check that a 401 logs the user out, both from
 * the quota line and from a task's quota check, and how HttpData maps 429, 503 and refused
 * connections. For the error cases, a local HttpServer or a closed port answers instead, and
 * HttpData is loaded again in its own class loader with photoclear.api pointing there. call turns
 * the listener callbacks into a return value by polling until one fires.
 */
package com.yc.photoclear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallalio.mylibrary.net.RetrofitServiceManager;
import com.yc.basis.dialog.CommonDialog;
import com.yc.basis.http.BaseHttpListener;
import com.yc.basis.utils.SPUtils;
import com.yc.photoclear.dialog.LoginDialog;
import com.yc.photoclear.entity.MainEntity;
import com.yc.photoclear.http.HttpData;
import com.yc.photoclear.http.QuotaApi;
import com.yc.photoclear.task.ImageTaskManager;
import com.yc.photoclear.task.PhotoTask;
import com.yc.photoclear.task.TaskStore;
import com.yc.photoclear.ui.DealWithActivity;
import com.yc.photoclear.ui.MainActivity;
import com.yc.photoclear.ui.VipActivity;
import com.yc.photoclear.util.ToolInfo;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/** Home screen jobs 1-4 and 16, and the quota rules of HttpData (issue 3, job 17). */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Before
    public void freshTasks() throws Exception {
        TestEnv.resetTasks();
    }

    private static MainActivity home() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String quotaLine(Activity a) {
        return ((TextView) a.findViewById(R.id.pc_home_quota)).getText().toString();
    }

    /** Job 1 and 2, QuotaApi.use: six tools + 我的图库, the stand-in's numbers, and a tap after a use asks again. */
    @Test
    public void homeListsToolsAndQuotaLineRefreshesOnTap() {
        TestEnv.server();
        TestEnv.login(false);
        MainActivity activity = home();
        GridView grid = activity.findViewById(R.id.gv_main);
        List<String> names = new ArrayList<>();
        // Grid items are MainEntity; their names in adapter order must be exactly ToolInfo.NAMES
        // with 我的图库 added as the last tile.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) names.add(((MainEntity) grid.getAdapter().getItem(i)).name);
        List<String> expected = new ArrayList<>(List.of(ToolInfo.NAMES));
        expected.add("我的图库");
        assertEquals(expected, names);
        // The quota request is asynchronous, so the text is polled until the server's numbers
        // arrive.
        TestEnv.waitUntil(() -> quotaLine(activity).equals("今日剩余 1000 次 / 1000 次 · 点击刷新"));

        // Spends one use directly through QuotaApi; the line does not change until it is tapped,
        // which asks the server again and shows 999.
        RetrofitServiceManager.getInstance().create(QuotaApi.class).use().blockingFirst();
        activity.findViewById(R.id.pc_home_quota).performClick();
        TestEnv.waitUntil(() -> quotaLine(activity).equals("今日剩余 999 次 / 1000 次 · 点击刷新"));
    }

    /** Job 3: a tool's long press shows its sample picture and description; 我的图库's does nothing. */
    @Test
    public void longPressShowsToolSampleAndDescription() {
        TestEnv.server();
        MainActivity activity = home();
        GridView grid = activity.findViewById(R.id.gv_main);
        // Position 6 is 我的图库: its long press returns false, so the event is not consumed, and no
        // dialog opens.
        assertFalse(grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(6), 6, 6));
        assertNull(ShadowDialog.getLatestDialog());

        // The texts of every view in the dialog tree are joined with newlines so the name and
        // description can be searched; the sample is the resource id of the last ImageView that
        // has a drawable.
        assertTrue(grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(5), 5, 5));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        List<View> views = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), views);
        StringBuilder texts = new StringBuilder();
        int sample = 0;
        for (View v : views) {
            if (v instanceof TextView) texts.append(((TextView) v).getText()).append('\n');
            if (v instanceof ImageView && ((ImageView) v).getDrawable() != null)
                sample = shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
        }
        assertTrue(texts.toString(), texts.toString().contains("图像上色\n"));
        // Grid position 5 maps to ToolInfo description 7 and the txss drawable, so grid positions
        // and ToolInfo indices differ.
        assertTrue(texts.toString(), texts.toString().contains(ToolInfo.description(7)));
        assertEquals(R.drawable.txss, sample);
    }

    /**
     * Depth-first collection, with each parent added before its children.
     */
    private static void collect(View view, List<View> out) {
        out.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    /** Job 4: logged out a VIP tool asks for login, 拉伸恢复 opens the picker; a non-member gets the VIP dialog. */
    @Test
    public void toolGatesFollowLoginAndMembership() throws Exception {
        TestEnv.server();
        MainActivity activity = home();
        GridView grid = activity.findViewById(R.id.gv_main);
        // Logged out, tile 0 shows the login dialog and starts nothing for a result.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoginDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // Tile 4 opens the picker even when logged out. Returning a file URI with RESULT_OK starts
        // DealWithActivity with index 5, another case of position and index differing.
        grid.performItemClick(grid.getChildAt(4), 4, 4);
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        File photo = TestEnv.photo(new File(activity.getCacheDir(), "p.jpg"), 40, 30);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent deal = shadowOf(activity).getNextStartedActivity();
        assertEquals(DealWithActivity.class.getName(), deal.getComponent().getClassName());
        assertEquals(5, deal.getIntExtra("index", -1));

        TestEnv.login(false);
        // Logged in through login(false), tile 0 shows a CommonDialog, and its OK button opens
        // VipActivity.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Dialog vip = ShadowDialog.getLatestDialog();
        assertTrue(vip instanceof CommonDialog && vip.isShowing());
        vip.findViewById(R.id.tv_dialog_ok).performClick();
        assertEquals(VipActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Job 16: a stale token gets a 401; the quota line offers a retry and both login stores are cleared; a task's quota check does the same. */
    @Test
    public void unauthorizedAnswerLogsOut() throws Exception {
        TestEnv.server();
        TestEnv.login(false);
        // Keeps the same user but swaps in a token the server must reject, so the quota request
        // made on startup gets the 401.
        SPUtils.saveLogin("0000stale0000", SPUtils.getUser());
        MainActivity activity = home();
        TestEnv.waitUntil(() -> quotaLine(activity).equals("额度暂未获取 · 点击重试"));
        assertFalse(SPUtils.isLogin());
        // Both the app's SPUtils and the library's SPUtils must report logged out.
        assertFalse(com.rallalio.mylibrary.util.SPUtils.isLogin(activity));
        assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());

        TestEnv.login(false);
        SPUtils.saveLogin("1111stale1111", SPUtils.getUser());
        // Counts the process uploads before the task so the end can prove none was sent: the
        // failed quota check stops the task first.
        int uploads = TestEnv.server().requestCount("/api/image/process");
        File photo = TestEnv.photo(new File(activity.getCacheDir(), "s.jpg"), 40, 30);
        String id = ImageTaskManager.get().start(photo.getAbsolutePath(), 0, ToolInfo.NAMES[0], ToolInfo.OPS[0]).id;
        TestEnv.waitUntil(() -> "FAILED".equals(TaskStore.get(id).state) && !SPUtils.isLogin());
        PhotoTask task = TaskStore.get(id);
        assertEquals("登录已过期，请重新登录后再使用", task.message);
        assertEquals(uploads, TestEnv.server().requestCount("/api/image/process"));
    }

    /** Issue 3 and job 17: 429 on check is remaining 0, 503 without body and a refused connection get their texts. */
    @Test
    public void quotaErrorsReachTheListener() throws Exception {
        TestEnv.server();
        // Port 0 picks a free port. The handler answers status[0] with no body (length -1) and
        // closes the connection, so changing status[0] changes every later answer.
        HttpServer local = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        int[] status = {429};
        local.createContext("/api/quota/check", ex -> {
            ex.getResponseHeaders().set("Connection", "close");
            ex.sendResponseHeaders(status[0], -1);
            ex.close();
        });
        local.start();
        try {
            Class<?> http = httpDataAt("http://127.0.0.1:" + local.getAddress().getPort());
            // A 429 on the quota check reaches success with remaining 0 rather than error.
            assertEquals(0, ((QuotaApi.QuotaResponse) call(http, "quota", true)).getRemaining());
            status[0] = 503;
            // A 503 with no body reaches error with the service-unavailable text.
            assertEquals("服务暂时不可用，请稍后再试", call(http, "isOk", false));
        } finally {
            local.stop(0);
        }
        // The socket is closed when the try block ends, leaving a port that nothing listens on, so
        // connecting to it is refused.
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        Class<?> unreachable = httpDataAt("http://127.0.0.1:" + closed);
        assertEquals("连接失败，请检查网络", call(unreachable, "isOk", false));
        call(unreachable, "quota", false); // the home quota line turns this into 额度暂未获取 · 点击重试
    }

    /** Calls HttpData.quota or isOk and returns what reached success (wanted) or error (not wanted). */
    private static Object call(Class<?> http, String method, boolean success) throws Exception {
        // got[0] takes the success value and got[1] the error message; an array lets the anonymous
        // listener write them.
        Object[] got = new Object[2];
        // The method is looked up by reflection because the class may come from another loader; it
        // is static, so the target is null.
        http.getMethod(method, BaseHttpListener.class).invoke(null, new BaseHttpListener() {
            @Override
            public void success(Object o) {
                got[0] = o;
            }

            @Override
            public void error(String msg) {
                got[1] = msg;
            }
        });
        TestEnv.waitUntil(() -> got[0] != null || got[1] != null);
        // The message shows both slots if the wrong callback fired.
        assertEquals(java.util.Arrays.toString(got), success, got[0] != null);
        return success ? got[0] : got[1];
    }

    /**
     * The app's own HttpData bytes, loaded again while photoclear.api names another server: HttpData builds its
     * APIs once when it loads, as in a process pointed at that server. The setting is put back at once.
     */
    private static Class<?> httpDataAt(String url) throws Exception {
        ClassLoader parent = HttpData.class.getClassLoader();
        ClassLoader fresh = new ClassLoader(parent) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Only HttpData and classes whose names start with its name are defined anew.
                // Everything else comes from the parent, so BaseHttpListener and QuotaApi stay the
                // same classes and the casts in the tests work.
                if (!name.startsWith(HttpData.class.getName())) return super.loadClass(name, resolve);
                synchronized (getClassLoadingLock(name)) {
                    // A second request for an already defined name must return it, because
                    // defining the same name twice in one loader throws LinkageError.
                    Class<?> c = findLoadedClass(name);
                    if (c != null) return c;
                    // Reads the compiled class bytes through the parent's resources and defines
                    // them in this loader.
                    try (InputStream in = parent.getResourceAsStream(name.replace('.', '/') + ".class")) {
                        byte[] bytes = in.readAllBytes();
                        return defineClass(name, bytes, 0, bytes.length);
                    } catch (IOException e) {
                        throw new ClassNotFoundException(name, e);
                    }
                }
            }
        };
        String old = System.getProperty("photoclear.api");
        System.setProperty("photoclear.api", url);
        try {
            // Initializing with true runs HttpData's static setup while the property still names
            // url.
            return Class.forName(HttpData.class.getName(), true, fresh);
        } finally {
            System.setProperty("photoclear.api", old);
        }
    }
}
