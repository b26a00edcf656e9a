/*
 * Turns a created order into a payment-app launch. launch validates the order, reads launch_type
 * from its params and dispatches to one of five launchers, each of which reports back through
 * Callback. onLaunched means an app or page was started, not that payment succeeded. The Alipay
 * SDK call blocks, so that path runs on a worker thread and posts back to the main looper before
 * calling back; every other path calls back on the caller's thread.
 */
package com.yc.photoclear.pay;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.rallalio.mylibrary.bean.v2.OrderCreateResponse;

import java.util.Map;

/**
 * 根据下单结果中的 launch_type 拉起对应的支付宝/微信支付。
 */
public class PayLauncher {

    /**
     * Only the Alipay SDK path produces onCancelled. The other paths end in onLaunched or onError.
     */
    public interface Callback {
        /** 已拉起所对应的支付宝/微信。 */
        void onLaunched(String orderNo);

        /** 用户在支付宝中取消了支付。 */
        void onCancelled();

        /** 未完成启动的可读原因。 */
        void onError(String msg);
    }

    private static final String ALIPAY_RESULT_OK = "9000";
    /**
     * Compared against the SDK's resultStatus to detect a cancelled payment. It is the only status
     * the code checks.
     */
    private static final String ALIPAY_RESULT_CANCEL = "6001";

    private final Activity activity;
    private final IWXAPI wxApi;
    /**
     * Handler bound to the main looper, so results from the Alipay worker thread reach callers on
     * the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    public PayLauncher(Activity activity, IWXAPI wxApi) {
        this.activity = activity;
        this.wxApi = wxApi;
    }

    public void launch(OrderCreateResponse order, Callback cb) {
        // A missing order or params exits before launch_type is read, so the launchers can use p
        // without null checks.
        if (order == null || order.getParams() == null) {
            cb.onError("下单失败，请重试");
            return;
        }
        OrderCreateResponse.Params p = order.getParams();
        String type = p.getLaunch_type();
        // An empty type and an unknown type both get the upgrade prompt, so both count as a method
        // this build cannot handle.
        if (TextUtils.isEmpty(type)) {
            cb.onError("不支持的支付方式，请升级到最新版本");
            return;
        }
        switch (type) {
            case "wx_app_pay":
                launchWxAppPay(order, p, cb);
                break;
            case "wx_miniprogram":
                launchMiniProgram(order, p, cb);
                break;
            case "wx_openlink":
                launchOpenLink(order, p, cb);
                break;
            case "alipay_sdk":
                launchAlipay(order, p, cb);
                break;
            case "alipay_scheme":
                launchAlipayScheme(order, p, cb);
                break;
            default:
                cb.onError("不支持的支付方式，请升级到最新版本");
                break;
        }
    }

    // ---------- WeChat in-app ----------

    private void launchWxAppPay(OrderCreateResponse order, OrderCreateResponse.Params p, Callback cb) {
        // The install check comes before the request is built, so a missing WeChat app gets a
        // clear message instead of a sendReq failure.
        if (wxApi == null || !wxApi.isWXAppInstalled()) {
            cb.onError("请先安装微信");
            return;
        }
        PayReq req = new PayReq();
        req.appId = p.getAppid();
        req.partnerId = p.getPartnerid();
        req.prepayId = p.getPrepayid();
        req.packageValue = p.getPackageValue();
        req.nonceStr = p.getNoncestr();
        req.timeStamp = p.getTimestamp();
        req.sign = p.getSign();
        // All seven fields must be non-empty. For example, a blank sign alone rejects the order
        // before anything reaches WeChat.
        if (TextUtils.isEmpty(req.appId)
                || TextUtils.isEmpty(req.partnerId)
                || TextUtils.isEmpty(req.prepayId)
                || TextUtils.isEmpty(req.packageValue)
                || TextUtils.isEmpty(req.nonceStr)
                || TextUtils.isEmpty(req.timeStamp)
                || TextUtils.isEmpty(req.sign)) {
            cb.onError("下单失败，请重试");
            return;
        }
        // A true result only means the request was handed to WeChat; the payment outcome is not
        // known here.
        boolean ok = wxApi.sendReq(req);
        if (!ok) {
            cb.onError("唤起微信支付失败");
            return;
        }
        cb.onLaunched(order.getOrder_no());
    }

    private void launchMiniProgram(OrderCreateResponse order, OrderCreateResponse.Params p, Callback cb) {
        if (wxApi == null || !wxApi.isWXAppInstalled()) {
            cb.onError("请先安装微信");
            return;
        }
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = p.getMini_program_id();
        req.path = p.getMini_program_path();
        // Always targets the release build of the mini program.
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
        boolean ok = wxApi.sendReq(req);
        if (!ok) {
            cb.onError("唤起微信失败");
            return;
        }
        cb.onLaunched(order.getOrder_no());
    }

    private void launchOpenLink(OrderCreateResponse order, OrderCreateResponse.Params p, Callback cb) {
        String url = p.getOpen_link();
        if (TextUtils.isEmpty(url)) {
            cb.onError("下单失败，请重试");
            return;
        }
        try {
            // onLaunched runs only if startActivity returns. Any exception, such as no app
            // handling the link, becomes the WeChat install hint.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            cb.onLaunched(order.getOrder_no());
        } catch (Exception e) {
            cb.onError("唤起支付失败，请确认已安装微信");
        }
    }

    // ---------- Alipay ----------

    private void launchAlipay(OrderCreateResponse order, OrderCreateResponse.Params p, Callback cb) {
        String orderString = p.getOrder_string();
        if (TextUtils.isEmpty(orderString)) {
            cb.onError("下单失败，请重试");
            return;
        }
        // payV2 blocks until the Alipay flow ends, so it runs off the main thread on a new Thread
        // for each call.
        new Thread(() -> {
            PayTask task = new PayTask(activity);
            Map<String, String> result = task.payV2(orderString, /* showTips= */ true);
            // A null result map gives a null status. That is not the cancel code, so it is
            // reported as launched.
            String status = result == null ? null : result.get("resultStatus");
            main.post(() -> {
                if (ALIPAY_RESULT_CANCEL.equals(status)) {
                    cb.onCancelled();
                    return;
                }
                // 非取消的结果都视为已拉起，最终支付结果需另行查询订单。
                cb.onLaunched(order.getOrder_no());
            });
        }).start();
    }

    private void launchAlipayScheme(OrderCreateResponse order, OrderCreateResponse.Params p, Callback cb) {
        String scheme = p.getAlipay_scheme();
        String h5 = p.getAlipay_h5_url();
        if (TextUtils.isEmpty(scheme) && TextUtils.isEmpty(h5)) {
            cb.onError("下单失败，请重试");
            return;
        }
        // The scheme is tried first. The H5 URL is used only if the scheme is empty or nothing
        // opens it. For example, with both set and the scheme unhandled, the H5 page opens and
        // onLaunched fires.
        if (!TextUtils.isEmpty(scheme) && openUri(scheme)) {
            cb.onLaunched(order.getOrder_no());
            return;
        }
        if (!TextUtils.isEmpty(h5) && openUri(h5)) {
            cb.onLaunched(order.getOrder_no());
            return;
        }
        cb.onError("唤起支付宝失败，请确认已安装支付宝");
    }

    /**
     * Returns false instead of throwing, so launchAlipayScheme can move on to the next URI. True
     * only means startActivity returned.
     */
    private boolean openUri(String uri) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
