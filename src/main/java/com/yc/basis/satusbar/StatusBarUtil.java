/*
 * Makes an activity draw under a transparent status bar and pushes a given top view down by the
 * status bar height, so its content stays clear of the bar. setStatusBarHeight finds the hosting
 * Activity through activityOf and changes the window's flags and colour. It then adds the height
 * read by getStatusBarHeight to a fixed layout height and to the top padding. activityOf is public
 * so other views can reach their Activity the same way.
 */
package com.yc.basis.satusbar;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/** 沉浸式状态栏 */
public class StatusBarUtil {
    /**
     * Draws the activity under a transparent status bar and grows {@code view} (the top bar of the
     * screen) by the status bar height, as top padding.
     */
    public static void setStatusBarHeight(View view) {
        if (view == null) {
            return;
        }
        // The window is changed only when an Activity is found; the padding below is still added
        // when the context has none.
        Activity activity = activityOf(view.getContext());
        if (activity != null) {
            Window window = activity.getWindow();
            // OR-ing keeps the flags already set; LAYOUT_FULLSCREEN lets content extend under the
            // status bar.
            window.getDecorView().setSystemUiVisibility(window.getDecorView().getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
        int height = getStatusBarHeight(view.getContext());
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Only a fixed pixel height grows, since MATCH_PARENT and WRAP_CONTENT are negative; e.g.
        // a 48px bar under a 24px status bar becomes 72px with 24px more top padding.
        if (params != null && params.height > 0) {
            params.height += height;
            view.setLayoutParams(params);
        }
        // Each call adds the height again, so calling twice on one view pads it twice.
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop() + height,
                view.getPaddingRight(), view.getPaddingBottom());
    }

    private static int getStatusBarHeight(Context context) {
        // An id of 0 means the dimen was not found, so the height is 0 and the view keeps its size
        // and padding.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /** The Activity behind a view's context, or null. */
    public static Activity activityOf(Context context) {
        // Walks down the base contexts, so a view inflated through a ContextWrapper still finds
        // its Activity; a context that is no wrapper ends the loop with null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
