package com.yc.photoclear;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.rallalio.mylibrary.bean.v2.OrderCreateResponse;
import com.rallalio.mylibrary.net.observer.BaseObserver;
import com.yc.basis.http.BaseHttpListener;
import com.yc.basis.http.response.HttpCommon;
import com.yc.basis.http.response.HttpEngineV2;
import com.yc.basis.utils.SPUtils;
import com.yc.photoclear.task.ImageTaskManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** One stub server for the whole JVM (the app keeps its Retrofit for life), and a wait on the main looper. */
public final class TestEnv {
    public static final String ACCOUNT = "13800000000", PASSWORD = "secret1";
    private static StubServer server;

    private TestEnv() {
    }

    /** Also forgets FileProvider's roots, which it keeps for the JVM while Robolectric gives each test new app folders. */
    public static synchronized StubServer server() {
        try {
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field fails the test here rather than leaving stale roots.
            throw new AssertionError(e);
        }
        // Started once per JVM. The property is set only then, because the app builds its Retrofit
        // once and keeps that address.
        if (server == null) {
            Map<String, String> accounts = new HashMap<>();
            accounts.put(ACCOUNT, PASSWORD);
            server = new StubServer(accounts);
            server.start();
            // A high limit so ordinary tests never run out. Tests that need an empty quota drain
            // it themselves.
            server.setDailyLimit(1000);
            System.setProperty("photoclear.api", server.url());
        }
        return server;
    }

    /** Logs a new phone user in through the app's own SMS login; a member after a paid order when asked. */
    public static String login(boolean member) {
        server();
        // 10000000 plus a value in 0..89999999 is always eight digits, giving an 11-digit number.
        // It comes from the clock, so each call gets a new user.
        String phone = "139" + (10000000 + (System.nanoTime() / 1000) % 90000000);
        boolean[] done = {false};
        HttpCommon.sms(phone, listener(done));
        waitUntil(() -> done[0]);
        // Reset so the next wait tracks the login call, not the SMS call.
        done[0] = false;
        HttpCommon.mobileLogin(phone, server.lastSmsCode(phone), listener(done));
        waitUntil(() -> done[0] && SPUtils.isLogin());
        if (member) {
            HttpEngineV2.createOrder("1", HttpEngineV2.PAY_ALIPAY, new BaseObserver<OrderCreateResponse>() {
                @Override
                public void onSuccess(OrderCreateResponse bean) {
                    // The order is marked paid first, then user info is fetched so the app picks
                    // up the membership.
                    server.markPaid(bean.getOrder_no());
                    HttpCommon.getUserInfo(listener(done));
                }

                @Override
                public void onFail(String msg) {
                    // Thrown from a callback run on the main looper, so it surfaces in the waiting
                    // test.
                    throw new AssertionError(msg);
                }
            });
            // The wait is on the saved member flag rather than on done.
            waitUntil(SPUtils::isVip);
        }
        return phone;
    }

    private static BaseHttpListener listener(boolean[] done) {
        return new BaseHttpListener() {
            @Override
            public void success(Object o) {
                done[0] = true;
            }

            @Override
            public void error(String msg) {
                throw new AssertionError(msg);
            }
        };
    }

    /** A new ImageTaskManager for each test, as after an app restart (the old one is shut down). */
    public static void resetTasks() throws Exception {
        Field field = ImageTaskManager.class.getDeclaredField("instance");
        field.setAccessible(true);
        ImageTaskManager old = (ImageTaskManager) field.get(null);
        if (old != null) {
            // shutdown is private. It is called so the old manager's work stops before the next
            // get() builds a new one.
            java.lang.reflect.Method shutdown = ImageTaskManager.class.getDeclaredMethod("shutdown");
            shutdown.setAccessible(true);
            shutdown.invoke(old);
        }
        field.set(null, null);
    }

    /** Writes a JPEG photo of the given size: left half red, right half blue. */
    public static File photo(File file, int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // Columns below width / 2 are red, the rest blue: for width 400, columns 0 to 199
                // are red. JPEG shifts the colours slightly, which is why the tests compare
                // against thresholds.
                bitmap.setPixel(x, y, x < width / 2 ? Color.rgb(200, 40, 40) : Color.rgb(40, 40, 200));
            }
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Runs the main looper until the condition holds, for at most 15 s. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Runs everything queued on the main looper, including callbacks posted from
            // background threads, before each check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The limit is 15 s of wall-clock time.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                // A short pause lets background threads make progress between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
