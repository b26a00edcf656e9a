/*
 * Fetches the plan list through HttpCommon's shared request path and passes the parsed VipPlans,
 * or the error text, to a BaseHttpListener.
 */
package com.yc.basis.http.response;

import com.rallalio.mylibrary.bean.v2.OrderCreateResponse;
import com.rallalio.mylibrary.net.observer.BaseObserver;
import com.yc.basis.http.BaseHttpListener;

/**
 * 会员套餐。
 */
public class HttpVip {

    /** 下单结果，由 BasisVipActivity 调用（主线程）。 */
    public interface OrderListener {
        /**
         * Receives the created order; error() takes no message.
         */
        void onOrder(OrderCreateResponse data);

        void error();
    }

    /** 套餐列表，success 收到 BasisApi.VipPlans。 */
    public static void getVipList(BaseHttpListener l) {
        HttpCommon.setSubscribe(HttpCommon.api().vipPlans(), new BaseObserver<BasisApi.VipPlans>() {
            @Override
            public void onSuccess(BasisApi.VipPlans data) {
                // Delivered as Object, so callers cast it to BasisApi.VipPlans.
                l.success(data);
            }

            @Override
            public void onFail(String msg) {
                l.error(msg);
            }
        });
    }
}
