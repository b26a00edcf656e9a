package com.yc.basis.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yc.basis.R;
import com.yc.basis.satusbar.StatusBarUtil;

/**
 * Title bar (layout basis_title): a back arrow that finishes the hosting Activity, the title in
 * the middle and an optional text button on the right.
 */
public class TitleLayout extends LinearLayout {
    public TextView title;
    private final TextView right;

    public TitleLayout(Context context) {
        this(context, null);
    }

    public TitleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // The background from XML attributes is applied by super, so white is only a fallback.
        if (getBackground() == null) setBackgroundColor(Color.WHITE);
        // attachToRoot is true, so the inflated children go directly into this LinearLayout.
        LayoutInflater.from(context).inflate(R.layout.basis_title, this, true);
        title = findViewById(R.id.tv_title);
        right = findViewById(R.id.tv_title_right);
        findViewById(R.id.iv_title_back).setOnClickListener(v -> {
            // When no Activity is found behind the context, the back arrow does nothing.
            Activity activity = StatusBarUtil.activityOf(getContext());
            if (activity != null) activity.finish();
        });
    }

    public void setTitleText(String text) {
        title.setText(text);
    }

    public void setRightTvClick(View.OnClickListener listener) {
        right.setOnClickListener(listener);
    }

    /** Shows the right-hand button with this text on a rounded bgColor background (any colour, white included). */
    public void setTvRight(String text, int bgColor, int textColor) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(bgColor);
        // The corner radius is 4dp, which is 12px at density 3.
        background.setCornerRadius(4 * getResources().getDisplayMetrics().density);
        right.setBackground(background);
        right.setTextColor(textColor);
        right.setText(text);
        right.setVisibility(VISIBLE);
    }
}
