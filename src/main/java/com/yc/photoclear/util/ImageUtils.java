/*
 * Turns the image at a path into JPEG bytes of at most 4 MiB, with the longest side at most 2048
 * px. The stream is opened through the content resolver three times: for the bounds, for a
 * power-of-two sampled decode, and for EXIF. The image is then resized exactly and oriented. JPEG
 * quality is lowered until the bytes fit, and any failure, including running out of memory,
 * returns null.
 */
package com.yc.photoclear.util;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import com.yc.basis.utils.FileUtilOld;
import com.yc.photoclear.MyApp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** 将图片缩小、按 EXIF 方向校正后编码为 JPEG 字节。 */
public class ImageUtils {
    /**
     * Limit in pixels on the longest side of the output.
     */
    private static final int MAX_SIDE = 2048;
    /**
     * 4 × 1024 × 1024 = 4,194,304 bytes.
     */
    private static final int MAX_BYTES = 4 * 1024 * 1024;

    private ImageUtils() {}

    public static byte[] readScaledJpeg(String path) {
        Bitmap bitmap = null;
        try {
            ContentResolver resolver = MyApp.context.getContentResolver();
            Uri uri = FileUtilOld.fileToUri(path);
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // This pass reads only the dimensions and decodes no pixels, which is why the stream
            // is opened again for the real decode.
            bounds.inJustDecodeBounds = true;
            try (InputStream in = resolver.openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, bounds);
            }
            // Non-positive dimensions mean the file could not be read as an image.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight);
            try (InputStream in = resolver.openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            }
            if (bitmap == null) return null;
            // Scale first, then apply the EXIF flip/rotation.
            bitmap = scaleDown(bitmap);
            // If EXIF cannot be read, the IOException is swallowed and the bitmap is encoded
            // unrotated.
            try (InputStream in = resolver.openInputStream(uri)) {
                ExifInterface exif = new ExifInterface(in);
                Matrix matrix = new Matrix();
                // The flip is added before the rotation, so the mirror happens first in the
                // combined matrix.
                if (exif.isFlipped()) matrix.postScale(-1f, 1f);
                matrix.postRotate(exif.getRotationDegrees());
                if (!matrix.isIdentity()) {
                    Bitmap oriented = Bitmap.createBitmap(bitmap, 0, 0,
                            bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    // The source is recycled only when createBitmap returned a new object, so the
                    // bitmap still in use is never recycled.
                    if (oriented != bitmap) bitmap.recycle();
                    bitmap = oriented;
                }
            } catch (IOException ignored) {}

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Lower the JPEG quality in steps of 5 (down to 75) until the output fits MAX_BYTES.
            int quality = 95;
            // Quality runs 95, 90, 85, 80, 75, so there are at most five encodes. After the pass
            // at 75, quality drops to 70 and the loop stops.
            do {
                out.reset();
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) return null;
                quality -= 5;
            } while (out.size() > MAX_BYTES && quality >= 75);
            // If the image is still too large at quality 75, null is returned instead of an
            // oversized result.
            if (out.size() > MAX_BYTES) return null;
            return out.toByteArray();
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        } finally {
            // Recycles whichever bitmap is current on both success and failure. The bytes have
            // already been copied out by toByteArray.
            if (bitmap != null) bitmap.recycle();
        }
    }

    /**
     * Finds the largest power of two that still leaves the sampled longest side at or above
     * MAX_SIDE. For 9000 px: 9000/2 = 4500 and 9000/4 = 2250 pass, 9000/8 = 1125 fails, so the
     * size is 4 and about 2250 px is decoded. scaleDown then finishes the resize.
     */
    private static int sampleSize(int width, int height) {
        int size = 1;
        int largest = Math.max(width, height);
        while (largest / (size * 2) >= MAX_SIDE) size *= 2;
        return size;
    }

    private static Bitmap scaleDown(Bitmap bitmap) {
        int largest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (largest <= MAX_SIDE) return bitmap;
        // Example: 2250×1500 gives a ratio of 2048/2250 ≈ 0.910, so the result is 2048×1365.
        // Math.max keeps very thin images at least 1 px wide or tall.
        float ratio = MAX_SIDE / (float) largest;
        int width = Math.max(1, Math.round(bitmap.getWidth() * ratio));
        int height = Math.max(1, Math.round(bitmap.getHeight() * ratio));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        if (scaled != bitmap) bitmap.recycle();
        return scaled;
    }
}
