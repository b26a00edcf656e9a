package com.yc.basis.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.yc.basis.R;

/**
 * Confirmation dialog with a title, a description, a cancel button and an OK button. OK dismisses
 * and then calls the listener with null; cancel only dismisses. The setters work before and after
 * the first show.
 */
public class CommonDialog extends BaseDialog {
    private String title, desc, ok;
    private BaseDialogListener listener;
    private TextView tvTitle, tvDesc, tvOk;

    public CommonDialog(Context context) {
        super(context);
    }

    @Override
    protected void initView() {
        setContentView(R.layout.dialog_common);
        tvTitle = findViewById(R.id.tv_dialog_title);
        tvDesc = findViewById(R.id.tv_dialog_desc);
        tvOk = findViewById(R.id.tv_dialog_ok);
        // Cancel only dismisses. The listener is not called.
        findViewById(R.id.tv_dialog_cancel).setOnClickListener(v -> myDismiss());
        // Dismisses before notifying, so the listener can show this dialog or another one again.
        tvOk.setOnClickListener(v -> {
            myDismiss();
            if (listener != null) listener.ok(null);
        });
        // Applies values set before the first show, now that the views exist.
        fill(tvTitle, title);
        fill(tvDesc, desc);
        // A null ok keeps the button text from the layout.
        if (ok != null) tvOk.setText(ok);
    }

    public void setTitle(String title) {
        this.title = title;
        // Before onCreate only the field is stored, and initView applies it later.
        if (tvTitle != null) fill(tvTitle, title);
    }

    public void setDesc(String desc) {
        this.desc = desc;
        if (tvDesc != null) fill(tvDesc, desc);
    }

    public void setOk(String ok) {
        this.ok = ok;
        if (tvOk != null && ok != null) tvOk.setText(ok);
    }

    public void setBaseDialogListener(BaseDialogListener listener) {
        this.listener = listener;
    }

    private static void fill(TextView view, String text) {
        view.setText(text);
        // Null or empty text hides the view with GONE, so its space collapses.
        view.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
