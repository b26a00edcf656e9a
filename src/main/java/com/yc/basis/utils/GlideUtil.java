/*
 * Loads images into ImageViews with Glide: a circular user avatar that falls back to the default
 * picture, or a centre-cropped image with rounded corners whose radius is given in dp.
 */
package com.yc.basis.utils;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.yc.basis.R;

/** Glide 加载图片 */
public class GlideUtil {
    /** 圆形头像；没有地址或加载失败时显示默认头像 */
    public static void userPhoto(String url, ImageView imageView) {
        if (DataUtils.isEmpty(url)) {
            // Clearing cancels any earlier request on this view, so a late download cannot replace
            // the default picture.
            Glide.with(imageView).clear(imageView);
            imageView.setImageResource(R.drawable.user_default);
            return;
        }
        Glide.with(imageView)
                .load(url)
                .apply(RequestOptions.circleCropTransform()
                        .placeholder(R.drawable.user_default)
                        .error(R.drawable.user_default))
                .into(imageView);
    }

    /** 圆角图片，radius 单位 dp（先居中裁剪，圆角才不会被 ImageView 裁掉） */
    public static void filletPhoto(String path, ImageView imageView, int radius) {
        // Converts dp to pixels with the screen density: 8dp at density 2.75 gives 22px. Math.max
        // keeps at least 1px, since Glide's RoundedCorners rejects a radius of 0.
        int px = Math.max(1, Math.round(radius * imageView.getResources().getDisplayMetrics().density));
        Glide.with(imageView)
                .load(path)
                .transform(new CenterCrop(), new RoundedCorners(px))
                .into(imageView);
    }
}
