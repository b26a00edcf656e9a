/*
 * Builds an Android ACTION_SEND intent for a local image file and opens the system chooser with
 * it. intent rejects missing files and picks the MIME type from the extension. share wraps the
 * intent in a chooser, and any failure becomes a toast instead of an exception.
 */
package com.yc.photoclear.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import com.yc.basis.utils.FileUtilOld;
import com.yc.basis.utils.Toaster;

import java.io.File;
import java.util.Locale;

/** 创建 Android 平台标准分享意图。 */
public final class ImageShareUtils {
    public static Intent intent(File image) {
        // The exception raised here is caught by share and turned into the toast.
        if (image == null || !image.isFile()) throw new IllegalArgumentException("图片已不存在");
        Uri uri = FileUtilOld.fileToUri(image);
        String fileName = image.getName().toLowerCase(Locale.ROOT);
        // The name is lowercased first, so "A.PNG" gives image/png. Any other extension, such as
        // .jpg or .heic, falls back to image/jpeg.
        String mime = fileName.endsWith(".png")
                ? "image/png"
                : fileName.endsWith(".webp") ? "image/webp" : "image/jpeg";
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType(mime)
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The URI is also set as ClipData, so that the read-permission flag covers it for the app
        // that receives the share.
        send.setClipData(ClipData.newRawUri("处理后的照片", uri));
        return send;
    }

    public static void share(Activity activity, String path) {
        try {
            activity.startActivity(Intent.createChooser(intent(new File(path)), "分享照片"));
        } catch (Exception e) {
            Toaster.toast("暂时无法分享，请先保存到相册后重试");
        }
    }
}
