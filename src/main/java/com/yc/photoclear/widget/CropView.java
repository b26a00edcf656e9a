/*
 * Shows a bitmap fitted and centred in the view, together with a crop rectangle that always stays
 * inside the drawn image. The area outside the rectangle is dimmed, and the rectangle has a thirds
 * grid. One finger moves the rectangle. A pinch scales it about its centre, which keeps its
 * aspect, with a lower limit near 48 px. reset builds both rectangles from the view size and the
 * ratio, and cropPixels maps the selection back to bitmap pixels.
 */
package com.yc.photoclear.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public class CropView extends View {
    private Bitmap image;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * bounds is where the bitmap is drawn and crop is the selection, both in view pixels.
     */
    private final RectF bounds = new RectF();
    private final RectF crop = new RectF();
    /**
     * Target width/height of the crop; 0 or less leaves it free.
     */
    private float ratio;
    private float lastX;
    private float lastY;
    private final ScaleGestureDetector scale;

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scale = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                // maxFactor is the largest uniform growth that still fits bounds. minFactor brings
                // the shorter side to 48 px, so 200×100 shrinks to 96×48 at most, and it never
                // exceeds maxFactor.
                float maxFactor = Math.min(bounds.width() / crop.width(), bounds.height() / crop.height());
                float minFactor = Math.min(maxFactor, Math.max(48f / crop.width(), 48f / crop.height()));
                factor = Math.max(minFactor, Math.min(maxFactor, factor));
                float width = crop.width() * factor;
                float height = crop.height() * factor;
                // The new centre is the old centre, clamped so that a rectangle of the new size
                // stays inside bounds.
                float left = Math.max(bounds.left + width / 2f,
                        Math.min(bounds.right - width / 2f, crop.centerX()));
                float top = Math.max(bounds.top + height / 2f,
                        Math.min(bounds.bottom - height / 2f, crop.centerY()));
                crop.set(left - width / 2f, top - height / 2f, left + width / 2f, top + height / 2f);
                invalidate();
                return true;
            }
        });
        setContentDescription("裁剪范围，可拖动调整位置，双指调整大小");
    }

    public void setImage(Bitmap value) {
        image = value;
        reset();
    }

    public void setRatio(float value) {
        ratio = value;
        reset();
    }

    private void reset() {
        // Needs a laid-out size; a call before layout does nothing, and onSizeChanged runs it
        // again.
        if (image == null || getWidth() == 0) return;
        float scaleValue = Math.min(getWidth() / (float) image.getWidth(), getHeight() / (float) image.getHeight());
        float width = image.getWidth() * scaleValue;
        float height = image.getHeight() * scaleValue;
        bounds.set((getWidth() - width) / 2f, (getHeight() - height) / 2f,
                (getWidth() + width) / 2f, (getHeight() + height) / 2f);
        // Trims the longer side to the ratio. e.g. bounds of 1000×750 with ratio 1 give boxRatio
        // 1.33 > 1, so width becomes 750 and the crop is a centred 750×750 square.
        if (ratio > 0) {
            float boxRatio = width / height;
            if (boxRatio > ratio) width = height * ratio;
            else height = width / ratio;
        }
        crop.set(bounds.centerX() - width / 2f, bounds.centerY() - height / 2f,
                bounds.centerX() + width / 2f, bounds.centerY() + height / 2f);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        reset();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (image == null) return;
        canvas.drawBitmap(image, null, bounds, paint);
        // The top and bottom bands span the full width, while the side bands span only the crop
        // height, so no area is dimmed twice.
        paint.setColor(0x99000000);
        canvas.drawRect(bounds.left, bounds.top, bounds.right, crop.top, paint);
        canvas.drawRect(bounds.left, crop.bottom, bounds.right, bounds.bottom, paint);
        canvas.drawRect(bounds.left, crop.top, crop.left, crop.bottom, paint);
        canvas.drawRect(crop.right, crop.top, bounds.right, crop.bottom, paint);
        paint.setColor(Color.WHITE);
        // The frame and grid are stroked; FILL is restored at the end because the paint is shared
        // with the dimming on the next draw.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
        canvas.drawRect(crop, paint);
        for (int i = 1; i < 3; i++) {
            canvas.drawLine(crop.left + crop.width() * i / 3f, crop.top,
                    crop.left + crop.width() * i / 3f, crop.bottom, paint);
            canvas.drawLine(crop.left, crop.top + crop.height() * i / 3f,
                    crop.right, crop.top + crop.height() * i / 3f, paint);
        }
        paint.setStyle(Paint.Style.FILL);
    }

    public Rect cropPixels() {
        if (image == null || bounds.isEmpty()) return new Rect();
        // Converts view pixels to bitmap pixels on each axis.
        float scaleX = image.getWidth() / bounds.width();
        float scaleY = image.getHeight() / bounds.height();
        // Sizes are rounded and kept between 1 and the image size.
        int width = Math.min(image.getWidth(), Math.max(1, Math.round(crop.width() * scaleX)));
        int height = Math.min(image.getHeight(), Math.max(1, Math.round(crop.height() * scaleY)));
        // Rounding can break the ratio, so the longer side is trimmed again: 301×300 at ratio 1
        // becomes 300×300.
        if (ratio > 0) {
            if (width / (float) height > ratio) width = Math.max(1, Math.round(height * ratio));
            else height = Math.max(1, Math.round(width / ratio));
        }
        // The offset is clamped so the whole rectangle lies inside the image.
        int left = Math.max(0, Math.min(image.getWidth() - width, Math.round((crop.left - bounds.left) * scaleX)));
        int top = Math.max(0, Math.min(image.getHeight() - height, Math.round((crop.top - bounds.top) * scaleY)));
        return new Rect(left, top, left + width, top + height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns false so touches pass on when nothing is shown.
        if (image == null || bounds.isEmpty()) return false;
        scale.onTouchEvent(event);
        // While several fingers are down, only the last position is tracked, so a later one-finger
        // move does not jump.
        if (event.getPointerCount() > 1 || scale.isInProgress()) {
            lastX = event.getX();
            lastY = event.getY();
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            lastX = event.getX();
            lastY = event.getY();
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            float dx = event.getX() - lastX;
            float dy = event.getY() - lastY;
            // The delta is clamped to the gap between the crop and bounds. e.g. if the crop's left
            // edge is 10 px inside bounds, a drag of −25 moves it only −10.
            dx = Math.max(bounds.left - crop.left, Math.min(bounds.right - crop.right, dx));
            dy = Math.max(bounds.top - crop.top, Math.min(bounds.bottom - crop.bottom, dy));
            crop.offset(dx, dy);
            lastX = event.getX();
            lastY = event.getY();
            invalidate();
        }
        if (event.getAction() == MotionEvent.ACTION_UP) performClick();
        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }
}
