/*
 * Runs a membership purchase screen. initData loads the plans and which pay methods are enabled,
 * and a tap on a pay row creates an order for the plan at index. The order is handed to
 * orderListener to launch payment, after its number has been given to orderPoller. Each onResume
 * with a pending order starts polling and onPause stops it; a settled order reloads through
 * initData. mData is the one list the adapter shows, so loads refill it in place. Click listeners
 * go on whichever views are assigned when super.onCreate returns; a view assigned later gets none.
 */
package com.yc.basis.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.rallalio.mylibrary.bean.v2.OrderCreateResponse;
import com.rallalio.mylibrary.bean.v2.OrderQueryResponse;
import com.rallalio.mylibrary.net.observer.BaseObserver;
import com.yc.basis.R;
import com.yc.basis.base.BasisBaseActivity;
import com.yc.basis.base.CommonAdapter;
import com.yc.basis.entity.User;
import com.yc.basis.entity.VipEntity;
import com.yc.basis.http.BaseHttpListener;
import com.yc.basis.http.response.BasisApi;
import com.yc.basis.http.response.HttpEngineV2;
import com.yc.basis.http.response.HttpVip;
import com.yc.basis.pay.OrderPoller;
import com.yc.basis.utils.DataUtils;
import com.yc.basis.utils.SPUtils;
import com.yc.basis.utils.Toaster;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * 会员中心基类：加载套餐，点支付宝/微信即为所选套餐下单，把订单交给 orderListener 拉起支付，并用
 * orderPoller 在页面回到前台时查询订单，结算后刷新用户。子类在 initView 里给视图字段与 orderListener 赋值，
 * 并订阅 LoginEventEntity（本类在存活期间注册 EventBus）。
 */
public abstract class BasisVipActivity extends BasisBaseActivity {
    protected HttpVip.OrderListener orderListener;
    protected OrderPoller orderPoller = new OrderPoller();
    protected TextView zfbZf, wxZf;
    protected View zfbZfLayout, wxZfLayout;
    protected CommonAdapter<VipEntity> adapter;
    /** 套餐列表，始终是同一个实例，加载后原地填充。 */
    protected List<VipEntity> mData = new ArrayList<>();
    /** 选中的套餐位置 */
    protected int index;
    /** 可用的支付方式，从不为 null。 */
    protected BasisApi.VipPlans payType = new BasisApi.VipPlans();

    /**
     * One callback is shared by every start call: onSettled reports success and reloads,
     * onUnsettled only tells the user.
     */
    private final OrderPoller.Callback pollCallback = new OrderPoller.Callback() {
        @Override
        public void onSettled(OrderQueryResponse response) {
            Toaster.toast("支付成功");
            // initData reloads the plans and, in the subclass, the user and the header texts.
            initData();
        }

        @Override
        public void onUnsettled() {
            Toaster.toast("支付未完成");
        }
    };

    /** 需要登录时调用（例如未登录点了支付）。 */
    protected abstract void login();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here rather than through baseClick: subclasses may swallow baseClick.
        if (zfbZfLayout != null) {
            // A null row gets no listener, so that pay method cannot be tapped.
            zfbZfLayout.setOnClickListener(v -> pay(HttpEngineV2.PAY_ALIPAY));
        }
        if (wxZfLayout != null) {
            wxZfLayout.setOnClickListener(v -> pay(HttpEngineV2.PAY_WECHAT));
        }
        View back = findViewById(R.id.iv_vip_back);
        if (back != null) {
            back.setOnClickListener(v -> finish());
        }
        // EventBus rejects a register call when neither this class nor a subclass declares a
        // @Subscribe method.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from the pay app (or any return to the screen) with an order still open: ask the server.
        if (orderPoller.hasPendingOrder()) {
            orderPoller.start(pollCallback);
        }
    }

    @Override
    protected void onPause() {
        // Stopping here limits polling to the time the screen is in front; onResume restarts it
        // while the order is still pending.
        orderPoller.stop();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The guard keeps onDestroy from unregistering a subscriber that is not registered.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        orderPoller.stop();
        super.onDestroy();
    }

    /** 加载套餐列表与支付开关，填充 mData 并刷新 adapter。 */
    @Override
    protected void initData() {
        HttpVip.getVipList(new BaseHttpListener() {
            @Override
            public void success(Object o) {
                BasisApi.VipPlans plans = (BasisApi.VipPlans) o;
                // payType takes the whole response, so it stays non-null after any successful
                // load.
                payType = plans;
                mData.clear();
                if (plans.list != null) {
                    mData.addAll(plans.list);
                }
                // Keeps the selection in range when the list shrinks: index 3 with 2 plans resets
                // to 0. An empty list also sets 0, which pay still rejects as out of range.
                if (index >= mData.size()) {
                    index = 0;
                }
                if (zfbZfLayout != null) {
                    zfbZfLayout.setVisibility(plans.isZfbPay ? View.VISIBLE : View.GONE);
                }
                if (wxZfLayout != null) {
                    wxZfLayout.setVisibility(plans.isWxPay ? View.VISIBLE : View.GONE);
                }
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            // A failed load leaves mData, payType and the row visibilities as they were.
            @Override
            public void error(String msg) {
            }
        });
    }

    protected void setIndex(int position) {
        // Item views read index when they redraw, so notifying the adapter moves the highlight.
        index = position;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /** 会员到期时间；user 可为 null（未登录）。 */
    protected void setTimeText(User user, TextView view) {
        if (view == null) {
            return;
        }
        // Three cases: logged out, active member with the formatted expiry, or logged in without
        // membership.
        if (user == null) {
            view.setText("登录后开通会员");
        } else if (SPUtils.isVip(user)) {
            view.setText("到期时间：" + DataUtils.timeToData(user.time, "yyyy-MM-dd"));
        } else {
            view.setText("未开通会员");
        }
    }

    /** 会员名称：所开通套餐的名称；user 可为 null（未登录）。 */
    protected void setVipName(User user, TextView view) {
        if (view == null) {
            return;
        }
        if (user == null) {
            view.setText("未登录");
        } else if (!SPUtils.isVip(user)) {
            view.setText("普通用户");
        } else {
            String name = "会员";
            // There is no break, so if several plans share the id the last one's name wins; with
            // no match the text stays "会员".
            for (VipEntity entity : mData) {
                if (user.vipId.equals(entity.id)) {
                    name = entity.name;
                }
            }
            view.setText(name);
        }
    }

    /** 一次点击即为所选套餐下单：成功时开始跟踪订单并交给 orderListener.onOrder，失败时 error()。 */
    private void pay(String type) {
        // The tapped row is marked selected before the login and plan checks, so the mark shows
        // even when the tap goes no further.
        if (zfbZf != null) {
            zfbZf.setSelected(HttpEngineV2.PAY_ALIPAY.equals(type));
        }
        if (wxZf != null) {
            wxZf.setSelected(HttpEngineV2.PAY_WECHAT.equals(type));
        }
        if (!SPUtils.isLogin()) {
            login();
            return;
        }
        if (index < 0 || index >= mData.size()) {
            Toaster.toast("请选择会员套餐");
            return;
        }
        showLoadLayout();
        // The selected plan's id and the pay constant go to the server; the loading layout shown
        // just before covers the wait.
        HttpEngineV2.createOrder(mData.get(index).id, type, new BaseObserver<OrderCreateResponse>() {
            @Override
            public void onSuccess(OrderCreateResponse data) {
                // A reply with a blank order number is treated like a failure, so
                // orderListener.error() runs just as for a network error.
                if (DataUtils.isEmpty(data.getOrder_no())) {
                    toast("下单失败，请重试");
                    onFail("下单失败，请重试");
                    return;
                }
                // Watched before launching: a cancel reported by the launch clears it again.
                orderPoller.watch(data.getOrder_no());
                // orderListener is assigned by the subclass; it receives the whole response to
                // launch the payment app.
                orderListener.onOrder(data);
            }

            @Override
            public void onFail(String msg) {
                orderListener.error();
            }
        });
    }
}
