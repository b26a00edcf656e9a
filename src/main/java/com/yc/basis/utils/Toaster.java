/*
 * Passes each message to the shared library ToastUtils.show.
 */
package com.yc.basis.utils;

import com.rallalio.mylibrary.util.ToastUtils;

/** 全局 Toast，可在任意线程调用（与底层库共用一个实现）。 */
public class Toaster {
    public static void toast(String msg) {
        ToastUtils.show(msg);
    }
}
