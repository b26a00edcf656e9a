/*
 * Draws a before and an after bitmap over each other, with the before image left of a vertical
 * split and the after image right of it, so the two can be compared in one place. Both images
 * share one fit-to-view scale, one zoom and one pan offset, which keeps them aligned pixel for
 * pixel. A pinch changes zoom between 1 and 5. A one-finger drag either moves the split or pans,
 * and that choice is made when the finger goes down. setFraction reports each split change to an
 * optional listener.
 */
package com.yc.photoclear.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public class CompareView extends View {
    private Bitmap before;
    private Bitmap after;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Split position as a share of the view width, kept in 0..1 by setFraction.
     */
    private float fraction = 0.5f;
    /**
     * Zoom multiplies the fit scale from drawImage; dx and dy are the pan offset in pixels, kept
     * within the range set by clamp.
     */
    private float zoom = 1f;
    private float dx;
    private float dy;
    private float lastX;
    private float lastY;
    /**
     * True while the current one-finger drag moves the split; false while it pans.
     */
    private boolean divider;
    private final ScaleGestureDetector scale;
    private DividerListener listener;

    public interface DividerListener {
        void changed(float value);
    }

    public void setDividerListener(DividerListener value) {
        listener = value;
    }

    public CompareView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scale = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The pinch factor is multiplied into zoom and capped, so 4 × 1.5 = 6 becomes 5.
                // clamp then pulls the pan back inside the smaller range that a lower zoom allows.
                zoom = Math.max(1f, Math.min(5f, zoom * detector.getScaleFactor()));
                clamp();
                invalidate();
                return true;
            }
        });
        setContentDescription("照片前后对比，单指拖动分界线，双指缩放");
    }

    public void setBefore(Bitmap value) {
        before = value;
        invalidate();
    }

    public void setAfter(Bitmap value) {
        after = value;
        invalidate();
    }

    public void setFraction(float value) {
        fraction = Math.max(0f, Math.min(1f, value));
        invalidate();
        // The listener gets the clamped value on every call, which includes each drag step.
        if (listener != null) listener.changed(fraction);
    }

    public float fraction() {
        return fraction;
    }

    /**
     * Restores zoom and pan but leaves the split where it is.
     */
    public void reset() {
        zoom = 1;
        dx = 0;
        dy = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.rgb(242, 241, 246));
        // With no before image, only the after image is drawn, across the full width, with no
        // split line or labels.
        if (before == null) {
            drawImage(canvas, after);
            return;
        }
        // Each image is drawn inside its own clip. restoreToCount removes the first clip, so the
        // second clip does not intersect with it and come out empty.
        int save = canvas.save();
        canvas.clipRect(0, 0, getWidth() * fraction, getHeight());
        drawImage(canvas, before);
        canvas.restoreToCount(save);
        save = canvas.save();
        canvas.clipRect(getWidth() * fraction, 0, getWidth(), getHeight());
        drawImage(canvas, after);
        canvas.restoreToCount(save);
        if (after != null) {
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(dp(2));
            float x = getWidth() * fraction;
            canvas.drawLine(x, 0, x, getHeight(), paint);
            paint.setColor(Color.rgb(217, 65, 105));
            canvas.drawCircle(x, getHeight() / 2f, dp(17), paint);
            paint.setColor(Color.WHITE);
            paint.setTextSize(dp(16));
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("↔", x, getHeight() / 2f + dp(5), paint);
        }
        label(canvas, "处理前", dp(12), dp(24));
        label(canvas, "处理后", getWidth() - dp(66), dp(24));
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    private void label(Canvas canvas, String text, float x, float y) {
        paint.setTextSize(dp(12));
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setColor(0xAA252536);
        canvas.drawRoundRect(x - dp(5), y - dp(16), x + dp(52), y + dp(6), dp(5), dp(5), paint);
        paint.setColor(Color.WHITE);
        canvas.drawText(text, x, y, paint);
    }

    private void drawImage(Canvas canvas, Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) return;
        float base = Math.min(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight());
        float w = bitmap.getWidth() * base * zoom;
        float h = bitmap.getHeight() * base * zoom;
        // e.g. a 1080×1920 view and a 4000×3000 bitmap give base = min(0.27, 0.64) = 0.27, so the
        // image is 1080×810 at zoom 1. It is centred, then shifted by dx and dy.
        RectF target = new RectF((getWidth() - w) / 2f + dx, (getHeight() - h) / 2f + dy,
                (getWidth() + w) / 2f + dx, (getHeight() + h) / 2f + dy);
        canvas.drawBitmap(bitmap, null, target, paint);
    }

    private void clamp() {
        // The pan limit is half the view size times (zoom − 1). At zoom 1 it is 0, which forces
        // the pan back to centre; at zoom 3 on a 1000 px wide view it is ±1000.
        float maxX = getWidth() * (zoom - 1f) / 2f;
        float maxY = getHeight() * (zoom - 1f) / 2f;
        dx = Math.max(-maxX, Math.min(maxX, dx));
        dy = Math.max(-maxY, Math.min(maxY, dy));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scale.onTouchEvent(event);
        // Keeps the parent views from taking over the gesture until ACTION_UP releases them.
        getParent().requestDisallowInterceptTouchEvent(true);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastX = event.getX();
            lastY = event.getY();
            // When zoom is about 1, any drag moves the split. When zoomed in, a drag moves the
            // split only if it starts within 30 dp of the line; otherwise it pans.
            divider = zoom <= 1.01f || Math.abs(event.getX() - fraction * getWidth()) < dp(30);
            return true;
        }
        // Moves are ignored during a pinch or while more than one finger is down.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !scale.isInProgress() && event.getPointerCount() == 1) {
            if (divider) {
                setFraction(event.getX() / getWidth());
            } else {
                dx += event.getX() - lastX;
                dy += event.getY() - lastY;
                clamp();
                invalidate();
            }
            lastX = event.getX();
            lastY = event.getY();
        }
        if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
            // When a finger lifts, the last position is taken from the other of pointers 0 and 1,
            // so the next move does not jump. The rest of the gesture pans.
            int remaining = event.getActionIndex() == 0 ? 1 : 0;
            lastX = event.getX(remaining);
            lastY = event.getY(remaining);
            divider = false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            performClick();
            getParent().requestDisallowInterceptTouchEvent(false);
        }
        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }
}
