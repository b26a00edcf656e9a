/*
 * Application subclass that, at process start, keeps itself in a static field, initializes two
 * helper libraries, sets three agreement page addresses on BasisInfo, then calls MyLog.close().
 */
package com.yc.photoclear;

import android.app.Application;

import com.yc.basis.entrance.MyApplication;
import com.yc.basis.http.BasisInfo;
import com.yc.basis.utils.MyLog;
import com.rallalio.mylibrary.MyLibraryApp;

public class MyApp extends Application {
    public static Application context;  //可以用于上下文

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the library init calls, so the static field is already set while they
        // run.
        context = this;
        MyApplication.init(this);
        MyLibraryApp.init(this);  //初始化底层库
        BasisInfo.xyUrl = "https://docs.example/agreement/user.html";  // 用户协议地址
        BasisInfo.zcUrl = "https://docs.example/agreement/privacy.html";  // 隐私协议地址
        BasisInfo.hyxyUrl = "https://docs.example/agreement/vip.html";  // 会员协议地址
        MyLog.close();
    }
}
