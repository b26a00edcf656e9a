/*
 * Runs QQ login. The QQ SDK login flow yields an openid and an access token, which go to
 * HttpCommon.qqLogin; that request saves the login and posts LoginEventEntity itself. Each failure
 * before the request is made (an unusable response, an SDK error or a cancel) shows a toast and
 * posts LoginEventEntity("0"). Screens can therefore listen to that single event type for the
 * result.
 */
package com.yc.basis.qq;

import android.app.Activity;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.yc.basis.entity.LoginEventEntity;
import com.yc.basis.http.BaseHttpListener;
import com.yc.basis.http.response.HttpCommon;
import com.yc.basis.utils.DataUtils;
import com.yc.basis.utils.Toaster;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * QQ 登录：QQ SDK 返回 openid 与 access_token 后交给 HttpCommon.qqLogin（它保存登录并发送 LoginEventEntity）。
 */
public class QqUtils {
    /** QQ 互联 app id（占位值）。 */
    public static String appId = "1000000000";

    private static QqUtils instance;

    public static synchronized QqUtils getInstance() {
        if (instance == null) {
            instance = new QqUtils();
        }
        return instance;
    }

    public void login(Activity activity) {
        // A new SDK instance is created for each login, using the application context.
        Tencent tencent = Tencent.createInstance(appId, activity.getApplicationContext());
        tencent.login(activity, "get_simple_userinfo", new IUiListener() {
            @Override
            public void onComplete(Object response) {
                // A response that is not a JSONObject becomes an empty object. Both optString
                // calls then return "" and the failure branch runs.
                JSONObject json = response instanceof JSONObject ? (JSONObject) response : new JSONObject();
                String openid = json.optString("openid");
                String token = json.optString("access_token");
                if (DataUtils.isEmpty(openid) || DataUtils.isEmpty(token)) {
                    fail("QQ登录失败");
                    return;
                }
                // Errors are shown by the request itself; the result reaches screens as LoginEventEntity.
                HttpCommon.qqLogin(openid, token, new BaseHttpListener() {
                    @Override
                    public void success(Object o) {
                    }

                    @Override
                    public void error(String msg) {
                    }
                });
            }

            @Override
            public void onError(UiError error) {
                fail("QQ登录失败");
            }

            @Override
            public void onCancel() {
                // A cancel also posts the "0" event, just like a failure, but with its own toast
                // text.
                fail("已取消登录");
            }
        });
    }

    private static void fail(String msg) {
        Toaster.toast(msg);
        EventBus.getDefault().post(new LoginEventEntity("0"));
    }
}
