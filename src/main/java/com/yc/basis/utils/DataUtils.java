/*
 * Static helpers for blank-string checks, formatting millisecond times, the yuan sign and copying
 * plain text to the clipboard through the application context.
 */
package com.yc.basis.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.yc.basis.entrance.MyApplication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** 字符串、时间和剪贴板的小工具。 */
public class DataUtils {
    /** null、空串或只有空白 */
    public static boolean isEmpty(String s) {
        // trim makes whitespace-only strings count as empty, so e.g. an order number of " " is
        // rejected.
        return s == null || s.trim().isEmpty();
    }

    /** 毫秒时间按 pattern 格式化，如 "yyyy-MM-dd" */
    public static String timeToData(long time, String pattern) {
        // A new SimpleDateFormat per call, since instances are not thread-safe; it uses the
        // device's default time zone, so 0 gives "1970-01-01" in UTC.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }

    /** 货币符号 */
    public static String getYuan() {
        return "¥";
    }

    /** 复制到剪贴板 */
    public static void copy(String text) {
        Context context = MyApplication.getContext();
        // Without an application context the copy does nothing.
        if (context == null) {
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
        }
    }
}
