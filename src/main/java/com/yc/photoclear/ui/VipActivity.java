/*
 * Shows the membership plans in a grid and starts a WeChat-backed payment when an order is
 * created. initView builds the views, the grid adapter and the order callback, which hands each
 * created order to a PayLauncher. initData first runs the superclass setup, then either asks the
 * user to log in or shows the stored user and refreshes it from the server. Login results arrive
 * as LoginEventEntity events on the main thread, and every path re-renders the expiry time and
 * plan name from the same user field.
 */
package com.yc.photoclear.ui;

import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.yc.basis.base.CommonAdapter;
import com.yc.basis.base.ViewHolder;
import com.yc.basis.entity.LoginEventEntity;
import com.yc.basis.entity.User;
import com.yc.basis.entity.VipEntity;
import com.yc.basis.http.BaseHttpListener;
import com.yc.basis.http.BasisInfo;
import com.yc.basis.http.response.HttpCommon;
import com.yc.basis.http.response.HttpVip;
import com.yc.basis.ui.BasisVipActivity;
import com.yc.basis.utils.DataUtils;
import com.yc.basis.utils.SPUtils;
import com.yc.basis.utils.Toaster;
import com.yc.photoclear.R;
import com.yc.photoclear.dialog.LoginDialog;
import com.yc.photoclear.pay.PayLauncher;
import com.rallalio.mylibrary.bean.v2.OrderCreateResponse;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VipActivity extends BasisVipActivity {
    private TextView vipName, time;
    private GridView gv;
    private PayLauncher payLauncher;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_vip);
        // The WeChat API is registered with the app id from BasisInfo before PayLauncher receives
        // it, so the launcher gets an already registered instance.
        IWXAPI wx = WXAPIFactory.createWXAPI(this, BasisInfo.getWxId(), false);
        wx.registerApp(BasisInfo.getWxId());
        payLauncher = new PayLauncher(this, wx);
        // orderListener is not declared here, so it is inherited. Once an order response arrives,
        // the loading overlay is cleared before the payment is launched.
        orderListener = new HttpVip.OrderListener() {
            @Override
            public void onOrder(OrderCreateResponse data) {
                removeLoadLayout();
                payLauncher.launch(data, new PayLauncher.Callback() {
                    @Override
                    public void onLaunched(String orderNo) {
                    }

                    @Override
                    public void onError(String message) {
                        Toaster.toast(message);
                    }

                    @Override
                    public void onCancelled() {
                        // Cancelling stops the inherited orderPoller as well as clearing the
                        // overlay, so a cancelled payment leaves nothing polling.
                        orderPoller.cancel();
                        removeLoadLayout();
                    }
                });
            }

            @Override
            public void error() {
                removeLoadLayout();
            }
        };
        vipName = findViewById(R.id.tv_vip_name);
        time = findViewById(R.id.tv_vip_time);
        zfbZf = findViewById(R.id.tv_vip_zfb);
        wxZf = findViewById(R.id.tv_vip_wx);
        wxZfLayout = findViewById(R.id.fl_vip_wx);
        zfbZfLayout = findViewById(R.id.fl_vip_zfb);
        gv = findViewById(R.id.gv_vip);
        // Each item is selected when its position equals the inherited index. Each price is
        // prefixed with DataUtils.getYuan and is shown only when the matching payType flag is set.
        adapter = new CommonAdapter<VipEntity>(this, mData, R.layout.activity_vip_item) {
            @Override
            public void convert(ViewHolder viewHolder, VipEntity vipEntity, int position) {
                View ll = viewHolder.getView(R.id.ll_vip_item);
                TextView vipName = viewHolder.getView(R.id.tv_vip_item_name);
                TextView vipZfb = viewHolder.getView(R.id.tv_vip_item_zfb);
                TextView vipWx = viewHolder.getView(R.id.tv_vip_item_wx);
                ImageView vipTj = viewHolder.getView(R.id.iv_vip_tj);
                ll.setSelected(position == index);
                vipName.setText(vipEntity.name);
                vipZfb.setText(DataUtils.getYuan() + vipEntity.zfbMoney);
                vipWx.setText(DataUtils.getYuan() + vipEntity.wxMoney);
                vipWx.setVisibility(payType.isWxPay ? View.VISIBLE : View.GONE);
                vipZfb.setVisibility(payType.isZfbPay ? View.VISIBLE : View.GONE);
                // The local vipName shadows the activity field, so VipActivity.this is needed
                // here. The header shows the name of whichever plan id equals the user's vipId,
                // and it is left unchanged when no plan matches.
                if (user != null && !DataUtils.isEmpty(user.vipId)
                        && user.vipId.equals(vipEntity.id)) {
                    VipActivity.this.vipName.setText(vipEntity.name);
                }
                // vipTj is hidden on every item.
                vipTj.setVisibility(View.GONE);
            }
        };
        gv.setAdapter(adapter);
        // A tap passes the grid position to setIndex, which is also the index that convert
        // compares against.
        gv.setOnItemClickListener((adapterView, view, position, l) -> setIndex(position));
        TextView view = findViewById(R.id.tv_vip_agreement);
        // The underline marks the agreement text as a link, and tapping it calls
        // BasisInfo.startHYXY.
        view.getPaint().setUnderlineText(true);
        view.setOnClickListener(v -> BasisInfo.startHYXY());
    }

    @Override
    public void baseClick(View view) {

    }

    /**
     * Stays null until a logged-in user is read from SPUtils. The adapter checks for null before
     * comparing vipId.
     */
    private User user;

    @Override
    protected void initData() {
        super.initData();
        // When the user is not logged in, only the dialog is shown: user stays null and no server
        // fetch is made.
        if (!SPUtils.isLogin()) {
            new LoginDialog(this).myShow();
        } else {
            // The cached user is shown at once. On success the user is re-read from SPUtils; the
            // json argument is not used.
            user = SPUtils.getUser();
            setTimeText(user, time);
            setVipName(user, vipName);
            HttpCommon.getUserInfo(new BaseHttpListener() {
                @Override
                public void success(Object json) {
                    user = SPUtils.getUser();
                    setTimeText(user, time);
                    setVipName(user, vipName);
                }

                @Override
                public void error(String msg) {

                }
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LoginEventEntity data) {
        // Only flag "1" counts as success. On failure user keeps its previous value, yet the
        // labels are re-rendered anyway.
        if ("1".equals(data.flag)) {
            Toaster.toast("登录成功");
            user = SPUtils.getUser();
        } else {
            Toaster.toast("登录失败");
        }
        setTimeText(user, time);
        setVipName(user, vipName);
    }

    @Override
    protected void login() {
        new LoginDialog(this).myShow();
    }
}
