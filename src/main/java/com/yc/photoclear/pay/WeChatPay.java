/*
 * Starts a WeChat login: checks that the WeChat app is installed, registers the app id and sends
 * an auth request for the user-info scope. The answer reaches WXEntryActivity, not this method.
 */
package com.yc.photoclear.pay;

import android.content.Context;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.yc.basis.http.BasisInfo;
import com.yc.basis.utils.Toaster;

/**
 * 微信登录：发出授权请求，结果由 com.yc.photoclear.wxapi.WXEntryActivity 收到并完成登录。
 */
public class WeChatPay {

    public static void weChatLogin(Context context) {
        IWXAPI api = WXAPIFactory.createWXAPI(context, BasisInfo.getWxId(), false);
        if (!api.isWXAppInstalled()) {
            Toaster.toast("请先安装微信");
            return;
        }
        api.registerApp(BasisInfo.getWxId());
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "photoclear_login";
        // false means the request never reached WeChat, so the user is told here.
        if (!api.sendReq(req)) {
            Toaster.toast("唤起微信失败");
        }
    }
}
