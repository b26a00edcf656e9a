/*
 * Polls the server about one order on the main thread until it learns the order's outcome. watch
 * records the order, start sends the first query one second later, and failed, mismatched or
 * pending replies each queue another query two seconds later, up to ten queries. A shared
 * generation number makes queued queries and late replies from an earlier run do nothing.
 */
package com.yc.basis.pay;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.yc.basis.http.response.HttpEngineV2;
import com.rallalio.mylibrary.bean.v2.OrderQueryResponse;
import com.rallalio.mylibrary.net.exception.ExceptionReason;
import com.rallalio.mylibrary.net.observer.BaseObserver;

/** 轮询服务端订单状态，直到订单结算、不再待支付或达到最大查询次数。 */
public class OrderPoller {
    /**
     * Counts queries, not retries: the tenth unsettled reply ends polling with onUnsettled.
     */
    private static final int MAX_ATTEMPTS = 10;
    private static final long FIRST_DELAY_MS = 1_000L;
    private static final long INTERVAL_MS = 2_000L;

    public interface Callback {
        void onSettled(OrderQueryResponse response);

        void onUnsettled();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Callback callback;
    private String orderNo;
    private int attempts;
    private boolean running;
    /**
     * Each start and stop increments this; posted queries and replies keep the value they began
     * with and are ignored once it differs.
     */
    private long generation;

    /**
     * Stops any current polling without starting a new run, so start must follow.
     */
    public void watch(String orderNo) {
        stop();
        this.orderNo = orderNo;
        attempts = 0;
    }

    public boolean hasPendingOrder() {
        return !TextUtils.isEmpty(orderNo);
    }

    public void start(Callback callback) {
        // A second start while running is ignored, which keeps only one query chain alive.
        if (running || TextUtils.isEmpty(orderNo)) {
            return;
        }
        this.callback = callback;
        running = true;
        long batch = ++generation;
        handler.postDelayed(() -> query(batch), FIRST_DELAY_MS);
    }

    public void stop() {
        running = false;
        generation++;
        callback = null;
        handler.removeCallbacksAndMessages(null);
    }

    public void cancel() {
        stop();
        orderNo = null;
        attempts = 0;
    }

    private void query(long batch) {
        if (!running || batch != generation) {
            return;
        }
        attempts++;
        // Kept so a reply for another order number is treated as a retry rather than a result.
        String requestedOrder = orderNo;
        queryOrder(requestedOrder, new BaseObserver<OrderQueryResponse>() {
            @Override
            public void onSuccess(OrderQueryResponse response) {
                if (!running || batch != generation) {
                    return;
                }
                if (response == null || !requestedOrder.equals(response.getOrder_no())) {
                    scheduleNext(batch);
                } else if (response.isSettled()) {
                    finish(response);
                } else if (response.isPending()) {
                    scheduleNext(batch);
                } else {
                    giveUp();
                }
            }

            @Override
            public void onFail(String msg) {
                scheduleNext(batch);
            }

            @Override
            public void onException(ExceptionReason reason) {
                scheduleNext(batch);
            }
        });
    }

    /**
     * Protected so a subclass can replace the network request.
     */
    protected void queryOrder(String orderNo, BaseObserver<OrderQueryResponse> observer) {
        HttpEngineV2.queryOrder(orderNo, observer);
    }

    private void scheduleNext(long batch) {
        if (!running || batch != generation) {
            return;
        }
        if (attempts >= MAX_ATTEMPTS) {
            giveUp();
        } else {
            handler.postDelayed(() -> query(batch), INTERVAL_MS);
        }
    }

    private void giveUp() {
        // Read before cancel, because stop clears the field.
        Callback cb = callback;
        cancel();
        if (cb != null) {
            cb.onUnsettled();
        }
    }

    private void finish(OrderQueryResponse response) {
        Callback cb = callback;
        cancel();
        if (cb != null) {
            cb.onSettled(response);
        }
    }
}
