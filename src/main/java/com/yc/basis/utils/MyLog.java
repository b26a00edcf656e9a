/*
 * Debug logging behind a process-wide switch that close() turns off for good.
 */
package com.yc.basis.utils;

import android.util.Log;

/** 本库的日志，close() 后不再输出。 */
public class MyLog {
    /**
     * volatile, so a close on one thread is seen by logging on others.
     */
    private static volatile boolean open = true;

    public static void d(String tag, String msg) {
        if (open) {
            // valueOf passes "null" instead of a null message.
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void close() {
        open = false;
    }
}
