package com.yc.basis.utils;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.yc.basis.entrance.MyApplication;

/** 全局 Toast，可在任意线程调用。 */
public class Toaster {
    public static void toast(String msg) {
        Application context = MyApplication.getContext();
        if (context == null || msg == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, msg, Toast.LENGTH_SHORT).show());
        }
    }
}
