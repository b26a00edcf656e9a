/*
 * Order helpers that reuse HttpCommon's service lookup and its IO-to-main-thread subscription.
 * They pass the caller's own BaseObserver, so success and error handling stay with the caller.
 */
package com.yc.basis.http.response;

import com.rallalio.mylibrary.bean.v2.OrderCreateResponse;
import com.rallalio.mylibrary.bean.v2.OrderQueryResponse;
import com.rallalio.mylibrary.net.observer.BaseObserver;

/**
 * 订单：下单与查询，结果在主线程交给 observer。
 */
public class HttpEngineV2 {
    /**
     * The two values sent as pay_type.
     */
    public static final String PAY_ALIPAY = "alipay";
    public static final String PAY_WECHAT = "wechat";

    /** payType: PAY_ALIPAY 或 PAY_WECHAT */
    public static void createOrder(String vipId, String payType, BaseObserver<OrderCreateResponse> observer) {
        HttpCommon.setSubscribe(HttpCommon.api().createOrder(vipId, payType), observer);
    }

    public static void queryOrder(String orderNo, BaseObserver<OrderQueryResponse> observer) {
        HttpCommon.setSubscribe(HttpCommon.api().queryOrder(orderNo), observer);
    }
}
