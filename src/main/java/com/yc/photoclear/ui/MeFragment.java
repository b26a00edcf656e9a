/*
 * Customizes the inherited profile screen. It turns one entry into a feedback button that opens a
 * report dialog. It fills the avatar, name and login button from the stored token and user, and
 * shows VIP status with an expiry date when one is stored. Login only opens the login dialog for a
 * logged-out user, and every base click also calls close on the hosting MainActivity.
 */
package com.yc.photoclear.ui;

import android.content.Intent;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import com.yc.basis.dialog.ReportDialog;
import com.yc.basis.entity.User;
import com.yc.basis.ui.fragment.MeBasisFragment;
import com.yc.basis.utils.DataUtils;
import com.yc.basis.utils.GlideUtil;
import com.yc.basis.utils.SPUtils;
import com.yc.photoclear.R;
import com.yc.photoclear.dialog.LoginDialog;

public class MeFragment extends MeBasisFragment{

    protected ReportDialog reportDialog;

    @Override
    protected void initView() {
        super.initView();
        // The dialog is created once per view setup and reused on every feedback click.
        reportDialog = new ReportDialog(getActivity());
        ((TextView) findViewById(R.id.tv_me_jb)).setText("意见反馈");
        findViewById(R.id.tv_me_jb).setOnClickListener(v -> reportDialog.myShow());
    }

    @Override
    protected void setUser() {
        vivo();
        // An empty token means the logged-out state, so the default avatar and a login prompt are
        // shown without reading the stored user.
        if (DataUtils.isEmpty(SPUtils.getToken())) {
            userPhoto.setImageResource(R.drawable.user_default);
            userName.setText("未登录");
            login.setText("登录");
        } else {
            User user = SPUtils.getUser();
            GlideUtil.userPhoto(user.photo,userPhoto);
            userName.setText(user.name);
            login.setText("退出登录");
        }
    }

    @Override
    protected void setVipText() {
        if (SPUtils.isVip()){
            // For VIP users the switch mirrors the stored ad setting; non-VIP users always see it
            // unselected.
            vipKg.setSelected(SPUtils.getAd());
            long time = SPUtils.getUser().time;
            // A stored time of 1000 or less shows no expiry date; larger values are formatted as
            // yyyy-MM-dd.
            if (time > 1000){
                vip.setText("会员中心      到期时间:" + DataUtils.timeToData(time,"yyyy-MM-dd"));
            }else {
                vip.setText("会员中心");
            }
        }else {
            vipKg.setSelected(false);
            vip.setText("会员中心");
        }
        // Link detection runs on every call, whether or not the user is VIP.
        Linkify.addLinks((TextView) findViewById(R.id.linkTv), Linkify.ALL);

    }

    @Override
    protected void login() {
        // When already logged in, this does nothing.
        if (!SPUtils.isLogin()){ // 没有登录 显示登录
            new LoginDialog(getActivity()).myShow();
        }
    }

    @Override
    protected void startVipActivity() {
        startActivity(new Intent(getContext(), VipActivity.class));
    }

    @Override
    public void baseClick(View v) {
        // The cast requires the host activity to be MainActivity, otherwise it throws
        // ClassCastException.
        super.baseClick(v);
        ((MainActivity) getActivity()).close();
    }

}
