package com.yc.basis.base;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.yc.basis.R;
import com.yc.basis.view.TitleLayout;

/**
 * Base screen: onCreate runs create(Bundle), initView() (sets the content view), binds the title
 * bar, then initData(). Clicks wired to this activity (setOnClickListener(this) or
 * android:onClick="onClick") reach baseClick(View).
 */
public abstract class BasisBaseActivity extends AppCompatActivity implements View.OnClickListener {
    /** The layout's title bar (id title_layout), or null when the layout has none. */
    protected TitleLayout titleLayout;
    private View loadLayout;
    private View noMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before initView, so no views exist yet.
        create(savedInstanceState);
        initView();
        // Looked up after initView because that is where the content view is set. Before it,
        // findViewById returns null.
        View title = findViewById(R.id.title_layout);
        // A view with this id that is not a TitleLayout also leaves titleLayout null.
        titleLayout = title instanceof TitleLayout ? (TitleLayout) title : null;
        // Runs last, so titleLayout is already bound here.
        initData();
    }

    /** Runs before initView(), with the saved state (null on a fresh start). */
    protected void create(Bundle savedInstanceState) {
    }

    protected abstract void initView();

    protected void initData() {
    }

    @Override
    public void onClick(View v) {
        baseClick(v);
    }

    public abstract void baseClick(View v);

    /** Shows a progress overlay over the whole screen that swallows every touch until removed. */
    public void showLoadLayout() {
        // A second call while the overlay is shown does nothing. A finishing activity gets no
        // overlay.
        if (loadLayout != null || isFinishing()) return;
        ViewGroup content = findViewById(android.R.id.content);
        if (content == null) return;
        FrameLayout layout = new FrameLayout(this);
        // Black at 0x33 = 51 of 255 alpha, about 20% opaque.
        layout.setBackgroundColor(0x33000000);
        // Clickable so touches stop at the overlay instead of reaching the views beneath.
        layout.setClickable(true);
        layout.addView(new ProgressBar(this), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Added last to android.R.id.content, so it draws above the screen's layout.
        content.addView(layout, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        loadLayout = layout;
    }

    /** Removes the progress overlay; does nothing when none is shown (also after finish()). */
    public void removeLoadLayout() {
        detach(loadLayout);
        // Cleared so the next showLoadLayout adds a fresh overlay.
        loadLayout = null;
    }

    /** Shows the empty-state text "暂无数据" in the middle of the screen (touches pass through). */
    public void showNoMessage() {
        // At most one empty-state view until removeNoMessage.
        if (noMessage != null) return;
        ViewGroup content = findViewById(android.R.id.content);
        if (content == null) return;
        TextView text = new TextView(this);
        text.setText("暂无数据");
        // setTextSize(float) takes sp.
        text.setTextSize(15);
        text.setTextColor(Color.parseColor("#666666"));
        text.setGravity(Gravity.CENTER);
        content.addView(text, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        noMessage = text;
    }

    public void removeNoMessage() {
        detach(noMessage);
        noMessage = null;
    }

    private static void detach(View view) {
        // Views that are already detached are skipped, so removing twice does no harm.
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
