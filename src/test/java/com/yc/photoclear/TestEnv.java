package com.yc.photoclear;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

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

    public static synchronized StubServer server() {
        if (server == null) {
            Map<String, String> accounts = new HashMap<>();
            accounts.put(ACCOUNT, PASSWORD);
            server = new StubServer(accounts);
            server.start();
            System.setProperty("photoclear.api", server.url());
        }
        return server;
    }

    /** Runs the main looper until the condition holds, for at most 15 s. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
