package com.yc.basis.entrance;

import android.app.Application;

/** com.yc.basis 的入口：保存应用实例供本库的工具类使用。 */
public class MyApplication {
    private static Application context;

    /**
     * Separate from MyLibraryApp.init. Each library's tools need their own init.
     */
    public static void init(Application application) {
        context = application;
    }

    /** Null until init has run. */
    public static Application getContext() {
        return context;
    }
}
