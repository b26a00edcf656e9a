// Stand-in for the QQ Connect SDK's com.tencent.tauth.Tencent (the QQ SDK is not served by any
// registry here). It holds only the members QqUtils calls, and talks to no QQ app or server: login
// answers at once, on the main looper, with a made-up openid and access token ("stub-..." values)
// that the sign-in server stand-in accepts.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class Tencent {
    private static Tencent instance;

    private final String appId;
    /** One QQ account per process, so repeated logins reach the same user. */
    private final String openid = "stub-openid-" + UUID.randomUUID().toString().replace("-", "");

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static synchronized Tencent createInstance(String appId, Context context) {
        if (instance == null || !instance.appId.equals(appId)) {
            instance = new Tencent(appId);
        }
        return instance;
    }

    /** Answers onComplete with {"ret":0,"openid":..,"access_token":..}; returns 0 like the SDK. */
    public int login(Activity activity, String scope, IUiListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            JSONObject answer = new JSONObject();
            try {
                answer.put("ret", 0);
                answer.put("openid", openid);
                answer.put("access_token", "stub-token-" + UUID.randomUUID().toString().replace("-", ""));
            } catch (JSONException e) {
                listener.onError(new UiError(-1, e.getMessage(), null));
                return;
            }
            listener.onComplete(answer);
        });
        return 0;
    }
}
