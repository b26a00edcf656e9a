package com.yc.basis.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

/**
 * Dialog whose subclass builds its content in initView(), called once from onCreate (before the
 * first show). context is the context it was created with (an Activity for every caller).
 */
public abstract class BaseDialog extends Dialog {
    protected Context context;

    public BaseDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before initView, which sets the content view. Requesting a window feature
        // after that throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        initView();
    }

    protected abstract void initView();

    /** Shows the dialog unless it is already showing. */
    public void myShow() {
        if (!isShowing()) show();
    }

    public void myDismiss() {
        if (isShowing()) dismiss();
    }

    /** Makes the window as wide as the screen. */
    protected void setWidth() {
        Window window = getWindow();
        if (window == null) return;
        // The decor view's default padding would keep MATCH_PARENT short of the screen edges.
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
    }

    /**
     * Takes Gravity constants, for example Gravity.BOTTOM. Does nothing when there is no window.
     */
    protected void setGravity(int gravity) {
        Window window = getWindow();
        if (window != null) window.setGravity(gravity);
    }
}
