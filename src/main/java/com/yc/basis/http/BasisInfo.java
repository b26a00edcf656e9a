/*
 * Holds app-wide settings in mutable static fields and opens the agreement pages in an external
 * app through the Application context from MyApplication.
 */
package com.yc.basis.http;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.yc.basis.entrance.MyApplication;
import com.yc.basis.utils.DataUtils;
import com.yc.basis.utils.Toaster;

/** 应用配置：协议地址、客服邮箱、微信 appId。 */
public class BasisInfo {
    /** 用户协议 */
    public static String xyUrl;
    /** 隐私协议 */
    public static String zcUrl;
    /** 会员协议 */
    public static String hyxyUrl;
    /** 意见反馈邮箱 */
    public static String email = "feedback@docs.example";

    /** 微信开放平台 appId（占位） */
    public static String getWxId() {
        return "wx0000000000000000";
    }

    public static void startXY() {
        open(xyUrl);
    }

    public static void startZC() {
        open(zcUrl);
    }

    public static void startHYXY() {
        open(hyxyUrl);
    }

    /** 用浏览器打开协议地址 */
    private static void open(String url) {
        Context context = MyApplication.getContext();
        // Returns quietly when MyApplication.init has not run or when the address for that page
        // was never set.
        if (context == null || DataUtils.isEmpty(url)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Required because the Application context is not an Activity; without a new task,
        // startActivity throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toaster.toast("未找到可以打开链接的应用");
        }
    }
}
