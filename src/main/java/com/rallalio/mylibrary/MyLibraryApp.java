package com.rallalio.mylibrary;

import android.app.Application;

/**
 * 底层库入口：保存应用实例，供没有 Context 的代码（BaseObserver、ToastUtils）使用。
 */
public class MyLibraryApp {
    private static Application application;

    /**
     * Must run before any request or toast: until then no token is sent and ToastUtils shows
     * nothing.
     */
    public static void init(Application app) {
        application = app;
    }

    /** Null until init has run. */
    public static Application getApplication() {
        return application;
    }
}
