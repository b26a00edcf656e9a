/*
 * Bottom-anchored dialog that offers three login choices and a cancel button. Each tap starts its
 * login route and then dismisses the dialog. The QQ branch casts the context to Activity, so the
 * dialog must be built from an Activity context or that tap throws ClassCastException.
 */
package com.yc.photoclear.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;

import com.yc.basis.dialog.BaseDialog;
import com.yc.basis.qq.QqUtils;
import com.yc.photoclear.R;
import com.yc.photoclear.pay.WeChatPay;
import com.yc.photoclear.ui.LoginActivity;

public class LoginDialog extends BaseDialog implements View.OnClickListener {

    public LoginDialog(Context context) {
        super(context);
    }

    @Override
    protected void initView() {
        setContentView(R.layout.dialog_login);
        setWidth();
        setGravity(Gravity.BOTTOM);

        findViewById(R.id.iv_login_qq).setOnClickListener(this);
        findViewById(R.id.iv_login_wx).setOnClickListener(this);
        findViewById(R.id.iv_login_sj).setOnClickListener(this);
        findViewById(R.id.iv_dialog_cancel).setOnClickListener(this);
    }

    /**
     * Builds a new dialog on every call and shows it with myShow. Callers keep no reference, so
     * the dialog closes only through its own buttons.
     */
    public static void login(Context context) {
        LoginDialog dialog = new LoginDialog(context);
        dialog.myShow();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_dialog_cancel) {
            myDismiss();
        } else if (id == R.id.iv_login_qq) {
            QqUtils.getInstance().login((Activity) context);
            myDismiss();
        } else if (id == R.id.iv_login_wx) {
            WeChatPay.weChatLogin(context);
            myDismiss();
        } else if (id == R.id.iv_login_sj) {
            context.startActivity(new Intent(context, LoginActivity.class));
            myDismiss();
        }
    }
}
