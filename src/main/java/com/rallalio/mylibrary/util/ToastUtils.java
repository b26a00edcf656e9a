/*
 * Shows a short toast through the saved Application, posting to the main looper when called from
 * another thread. It does nothing before MyLibraryApp.init has run or when the message is null.
 */
package com.rallalio.mylibrary.util;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.rallalio.mylibrary.MyLibraryApp;

/** 底层库的 Toast，可在任意线程调用。 */
public class ToastUtils {
    public static void show(String msg) {
        Application app = MyLibraryApp.getApplication();
        if (app == null || msg == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(app, msg, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(app, msg, Toast.LENGTH_SHORT).show());
        }
    }
}
