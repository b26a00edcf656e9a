/*
 * Runs the login screen in two modes that share the same two input fields: phone plus SMS code,
 * and account plus password. The agreement checkbox state lives in SPUtils, and both login paths
 * refuse to proceed until it is set. Sending a code checks the phone length and calls
 * HttpCommon.sms. Only after that call succeeds does a 60 second countdown start on the send
 * button, and onDestroy cancels the timer. A successful login of either kind shows a toast and
 * finishes the activity, while an error only hides the loading layout.
 */
package com.yc.photoclear.ui;

import android.os.CountDownTimer;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.yc.basis.base.BasisBaseActivity;
import com.yc.basis.http.BaseHttpListener;
import com.yc.basis.http.BasisInfo;
import com.yc.basis.http.response.HttpCommon;
import com.yc.basis.utils.DataUtils;
import com.yc.basis.utils.SPUtils;
import com.yc.basis.utils.Toaster;
import com.yc.photoclear.R;

public class LoginActivity extends BasisBaseActivity {

    /**
     * phone holds the phone number, or the account in password mode; yzm holds the code, or the
     * password in password mode.
     */
    private EditText phone, yzm;
    private TextView send, xy, psw;
    private ImageView ivAgree;
    /**
     * Link names embedded in value; where they sit inside value sets the ranges of the clickable
     * and coloured spans.
     */
    private String desc = "用户协议", desc2 = "隐私政策";
    private String value;
    private CountDownTimer timer;
    /**
     * False means SMS code mode; it changes only through setPswMode.
     */
    private boolean pswMode = false;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_login);
        phone = findViewById(R.id.et_login_phone);
        yzm = findViewById(R.id.et_login_yzm);
        send = findViewById(R.id.tv_login_send);
        xy = findViewById(R.id.tv_login_xy);
        ivAgree = findViewById(R.id.iv_login_agree);
        psw = findViewById(R.id.tv_login_psw);

        // Built here so that initData can find each link name in it with indexOf.
        value = "我已阅读并同意《" + desc + "》与《" + desc2 + "》";

        send.setOnClickListener(this);
        ivAgree.setOnClickListener(this);
        psw.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        // Each index is where a name starts inside value, and its span runs from index to index
        // plus the name's length.
        int index = value.indexOf(desc);
        int index2 = value.indexOf(desc2);

        SpannableString spannableString = new SpannableString(value);
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                // The text view is disabled while the page opens and re-enabled 200 ms later from
                // a posted runnable.
                xy.setEnabled(false);
                BasisInfo.startXY();
                xy.postDelayed(() -> xy.setEnabled(true), 200);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                // Overridden without calling super, so the span draws neither the default
                // underline nor a link colour.
                ds.setUnderlineText(false);
            }
        }, index, index + desc.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                xy.setEnabled(false);
                BasisInfo.startZC();
                xy.postDelayed(() -> xy.setEnabled(true), 200);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setUnderlineText(false);
            }
        }, index2, index2 + desc2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Colours both link names with the main colour, since the clickable spans above set no
        // colour of their own.
        spannableString.setSpan(
                new ForegroundColorSpan(getResources().getColor(R.color.main_color)), index,
                index + desc.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(
                new ForegroundColorSpan(getResources().getColor(R.color.main_color)), index2,
                index2 + desc2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        xy.setText(spannableString);

        // A transparent highlight colour hides the tint that TextView paints over a link while it
        // is pressed.
        xy.setHighlightColor(getResources().getColor(R.color.color_00000000));

        // LinkMovementMethod routes touches on the text to the ClickableSpan handlers.
        xy.setMovementMethod(LinkMovementMethod.getInstance());

        // Agreement is reset to false every time this runs, so the check below picks the unchecked
        // image.
        SPUtils.setAgree(false);

        if (SPUtils.getAgree()) {
            ivAgree.setImageResource(R.drawable.login_y);
        } else {
            ivAgree.setImageResource(R.drawable.login_n);
        }
    }

    /**
     * Switches the shared fields between modes. Password mode allows up to 64 characters of
     * account text, hides the send button and makes yzm a masked field of up to 32 characters.
     * Code mode limits the phone field to 11 phone characters and yzm to 6 digits. yzm is cleared
     * in both directions, so text typed for one mode is never submitted as the other.
     */
    private void setPswMode(boolean enabled) {
        pswMode = enabled;
        phone.setInputType(enabled ? InputType.TYPE_CLASS_TEXT : InputType.TYPE_CLASS_PHONE);
        phone.setFilters(new InputFilter[]{new InputFilter.LengthFilter(enabled ? 64 : 11)});
        phone.setHint(enabled ? "手机号或账号" : "手机号");
        if (enabled) {
            send.setVisibility(View.GONE);
            yzm.setText("");
            yzm.setHint("密码");
            yzm.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            yzm.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
            psw.setText("验证码登录");
        } else {
            send.setVisibility(View.VISIBLE);
            yzm.setText("");
            yzm.setHint("验证码");
            yzm.setInputType(InputType.TYPE_CLASS_NUMBER);
            yzm.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
            psw.setText("密码登录");
        }
    }

    private void time() {
        // Counts down 60 seconds with one tick per second, keeping the send button disabled until
        // onFinish restores it.
        timer = new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                send.setEnabled(false);
                // Adding 999 before dividing rounds up, so 59001 ms left shows 60 and 1 ms left
                // shows 1 rather than 0.
                send.setText((millisUntilFinished + 999) / 1000 + " 秒后重试");
            }

            @Override
            public void onFinish() {
                send.setEnabled(true);
                send.setText("获取验证码");
            }
        };
        timer.start();
    }

    @Override
    protected void onDestroy() {
        // timer stays null until the first successful SMS send.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    private void passwordLogin() {
        // The account is trimmed, but the password is sent exactly as typed.
        String account = phone.getText().toString().trim();
        String password = yzm.getText().toString();
        if (DataUtils.isEmpty(account)) {
            Toaster.toast("请输入账号");
            return;
        }
        if (DataUtils.isEmpty(password)) {
            Toaster.toast("请输入密码");
            return;
        }
        // The checks run in the order account, password, agreement; the first one that fails shows
        // its toast and stops the login.
        if (!SPUtils.getAgree()) {
            Toaster.toast("请先阅读和同意协议");
            return;
        }
        showLoadLayout();
        HttpCommon.passwordLogin(account, password, new BaseHttpListener() {
            @Override
            public void success(Object t) {
                Toaster.toast("登录成功");
                finish();
                removeLoadLayout();
            }

            @Override
            public void error(String message) {
                removeLoadLayout();
            }
        });
    }

    @Override
    public void baseClick(View v) {
        if (v.getId() == R.id.iv_login_agree) {
            if (SPUtils.getAgree()) {
                ivAgree.setImageResource(R.drawable.login_n);
                SPUtils.setAgree(false);
            } else {
                ivAgree.setImageResource(R.drawable.login_y);
                SPUtils.setAgree(true);
            }
        } else if (v.getId() == R.id.tv_login_send) {
            // Only the length of the raw text is checked; in code mode the field's input type
            // limits it to phone characters.
            if (phone.getText().toString().length() != 11) {
                Toaster.toast("请输入正确的手机号");
                return;
            }
            showLoadLayout();
            HttpCommon.sms(phone.getText().toString(), new BaseHttpListener() {
                @Override
                public void success(Object t) {
                    // The countdown starts only after the server accepts the request, so a failed
                    // send leaves the button usable.
                    time();
                    Toaster.toast("发送成功");
                    removeLoadLayout();
                }

                @Override
                public void error(String message) {
                    removeLoadLayout();
                }
            });
        } else if (v.getId() == R.id.tv_login_psw) {
            // Each tap toggles between code mode and password mode.
            setPswMode(!pswMode);
        } else if (v.getId() == R.id.tv_login_dl) {
            // In password mode the same button runs passwordLogin instead of the code checks
            // below.
            if (pswMode) {
                passwordLogin();
                return;
            }
            if (phone.getText().toString().length() != 11) {
                Toaster.toast("请输入正确的手机号");
                return;
            }

            // The code must be exactly 6 characters, matching the length filter that code mode
            // sets.
            if (yzm.getText().toString().length() != 6) {
                Toaster.toast("请输入正确的验证码");
                return;
            }

            if (!SPUtils.getAgree()) {
                Toaster.toast("请先阅读和同意协议");
                return;
            }

            showLoadLayout();
            HttpCommon.mobileLogin(phone.getText().toString(), yzm.getText().toString(),
                    new BaseHttpListener() {
                        @Override
                        public void success(Object t) {
                            Toaster.toast("登录成功");
                            // The screen closes on success; on error only the loading layout is
                            // removed and the entered values stay.
                            finish();
                            removeLoadLayout();
                        }

                        @Override
                        public void error(String message) {
                            removeLoadLayout();
                        }
                    });
        }
    }
}
