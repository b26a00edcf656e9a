/*
 * Builds the side-drawer "me" page from fragment_me. initView binds the avatar, name, login and
 * vip entries and the ad toggle, then setUser and setVipText fill them once. Taps on login, vip
 * and the toggle all reach baseClick. It either logs out and repaints, asks the subclass to log
 * in, opens the membership screen, or flips the stored ad preference for members. Subclasses
 * supply the four abstract steps.
 */
package com.yc.basis.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.yc.basis.R;
import com.yc.basis.http.BasisInfo;
import com.yc.basis.utils.SPUtils;

/**
 * 侧边栏“我的”页基类：用户头像与昵称、登录/退出、会员中心入口、会员专属的广告开关。自有视图的点击都交给
 * baseClick；setUser/setVipText 在视图创建时执行一次，之后由宿主在打开侧边栏前调用。
 */
public abstract class MeBasisFragment extends Fragment {
    protected View rootView;
    protected ImageView userPhoto;
    protected TextView userName, login, vip;
    /** 广告开关（会员可见），selected 表示显示广告。 */
    protected View vipKg;
    private View kgLayout;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // rootView must be set before initView, because findViewById reads it.
        rootView = inflater.inflate(R.layout.fragment_me, container, false);
        initView();
        setUser();
        setVipText();
        return rootView;
    }

    /** 绑定视图字段与点击；子类先调 super 再查找自己的视图。 */
    protected void initView() {
        userPhoto = findViewById(R.id.iv_me_photo);
        userName = findViewById(R.id.tv_me_name);
        login = findViewById(R.id.tv_me_login);
        vip = findViewById(R.id.tv_me_vip);
        kgLayout = findViewById(R.id.ll_me_kg);
        vipKg = findViewById(R.id.iv_me_kg);
        ((TextView) findViewById(R.id.linkTv)).setText("联系我们： " + BasisInfo.email);
        login.setOnClickListener(this::baseClick);
        vip.setOnClickListener(this::baseClick);
        vipKg.setOnClickListener(this::baseClick);
    }

    protected <T extends View> T findViewById(int id) {
        // Returns null before onCreateView has run.
        return rootView == null ? null : rootView.findViewById(id);
    }

    /** 广告开关一行只对会员显示。 */
    protected void vivo() {
        // kgLayout is assigned only in initView, so vivo works only after the view is created.
        kgLayout.setVisibility(SPUtils.isVip() ? View.VISIBLE : View.GONE);
    }

    protected abstract void setUser();

    protected abstract void setVipText();

    /** 未登录时点了登录 */
    protected abstract void login();

    protected abstract void startVipActivity();

    public void baseClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_me_login) {
            // The login entry doubles as logout; after loginOut the subclass repaints the header
            // and vip text from the cleared state.
            if (SPUtils.isLogin()) {
                SPUtils.loginOut();
                setUser();
                setVipText();
            } else {
                login();
            }
        } else if (id == R.id.tv_me_vip) {
            startVipActivity();
        } else if (id == R.id.iv_me_kg) {
            // Taps from non-members do nothing. For a member, stored true, which is also the
            // default, becomes false, is saved, and the toggle is deselected.
            if (SPUtils.isVip()) {
                boolean ad = !SPUtils.getAd();
                SPUtils.setAd(ad);
                vipKg.setSelected(ad);
            }
        }
    }
}
