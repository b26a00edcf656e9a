/*
 * Feedback dialog that sends the typed text to a mail app through a mailto intent addressed to
 * BasisInfo.email, with the app's label as the subject. Empty text shows a toast and keeps the
 * dialog open. A successful launch dismisses it. If no activity accepts the intent, the address
 * and the text go to DataUtils.copy and the dialog stays open.
 */
package com.yc.basis.dialog;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.yc.basis.R;
import com.yc.basis.http.BasisInfo;
import com.yc.basis.utils.DataUtils;
import com.yc.basis.utils.Toaster;

public class ReportDialog extends BaseDialog {
    private EditText msg;
    public ReportDialog(Context context) { super(context); }

    public Intent feedbackIntent(String content) {
        String appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        // ACTION_SENDTO with a mailto URI limits the handlers to email apps.
        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", BasisInfo.email, null));
        i.putExtra(Intent.EXTRA_SUBJECT, appName + "");
        // content is trimmed here as well, so callers other than the click handler may pass
        // untrimmed text.
        i.putExtra(Intent.EXTRA_TEXT, content.trim());
        return i;
    }

    @Override
    protected void initView() {
        setContentView(R.layout.dialog_report);
        msg = findViewById(R.id.et_report_msg);
        findViewById(R.id.tv_dialog_ok).setOnClickListener(v -> {
            String content = msg.getText().toString().trim();
            if (content.isEmpty()){
                Toaster.toast("");
                return;
            }
            try {
                // startActivity throws ActivityNotFoundException when nothing handles the intent.
                // myDismiss runs only after a launch succeeds, so the typed text survives a
                // failure.
                context.startActivity(feedbackIntent(content));
                Toaster.toast("请在邮件应用中确认发送");
                myDismiss();
            }catch (ActivityNotFoundException e){
                // No mail app: copy the address and the text so the user can send it manually
                DataUtils.copy(BasisInfo.email + "\n" + content);
                Toaster.toast("未找到邮件应用，已复制客服邮箱和反馈内容，请通过邮箱发送");
            }
        });
    }
}
