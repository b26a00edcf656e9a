/*
 * Writes a bitmap to a PNG temp file in the app's image directory, then copies that file into the
 * shared MediaStore image collection. exportAlbum avoids duplicate gallery rows in three ways: a
 * caller-supplied URI, a SharedPreferences cache keyed by path, length and modification time, or,
 * on Android Q and later, a lookup by display name and size. Only after these does it insert a new
 * row. Result always carries the local path, while the album URI may be null when the export
 * fails.
 */
package com.yc.photoclear.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.yc.basis.utils.File10Util;
import com.yc.photoclear.MyApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class SaveUtils {
    /**
     * albumSaved is derived from albumUri, so it is false exactly when the export returned null.
     */
    public static final class Result {
        public final String path;
        public final String albumUri;
        public final boolean albumSaved;
        Result(String path, String albumUri) {
            this.path = path; this.albumUri = albumUri; this.albumSaved = albumUri != null;
        }
    }

    public static Result saveBitmap(Bitmap bitmap) throws IOException {
        if (bitmap == null || bitmap.isRecycled()) throw new IOException("图片保存失败");
        // createTempFile makes a unique photo_…png name, and that name becomes the gallery display
        // name.
        File tempFile = File.createTempFile("photo_", ".png", new File(File10Util.getBasePath("image")));
        try (FileOutputStream output = new FileOutputStream(tempFile)) {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) throw new IOException("图片保存失败");
            // sync forces the bytes to disk before the file is copied to the gallery.
            output.getFD().sync();
        } catch (IOException | RuntimeException e) {
            // A partly written file is removed and the exception rethrown, so no export is
            // attempted.
            tempFile.delete();
            throw e;
        }
        // A failed export does not throw; the caller still gets the local path with albumSaved
        // false.
        return new Result(tempFile.getAbsolutePath(), exportAlbum(tempFile, null));
    }

    /**
     * The lock is on the class, so two exports cannot both miss the cache and insert the same file
     * twice. Returns the gallery URI string, or null.
     */
    public static synchronized String exportAlbum(File file, String knownUri) {
        if (file == null || !file.isFile()) return null;
        ContentResolver resolver = MyApp.context.getContentResolver();
        SharedPreferences prefs = MyApp.context.getSharedPreferences("album_exports", Context.MODE_PRIVATE);
        // Rewriting the file changes its length or modification time, so the key no longer matches
        // and the stale entry is skipped.
        String cacheKey = file.getAbsolutePath() + "|" + file.length() + "|" + file.lastModified();
        String cached = knownUri != null ? knownUri : prefs.getString(cacheKey, null);
        if (cached != null) {
            try {
                // Before Q, a non-null MIME type counts as the entry still existing. From Q on,
                // opening a read descriptor checks both existence and access.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    if (resolver.getType(Uri.parse(cached)) != null) return cached;
                } else {
                    try (AssetFileDescriptor permission = resolver.openAssetFileDescriptor(Uri.parse(cached), "r")) {
                        if (permission != null) return cached;
                    }
                }
            } catch (SecurityException ignored) {
                // Before Q, a SecurityException still trusts the cached URI. From Q on, it falls
                // through to the lookup and insert.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return cached;
            } catch (Exception ignored) {}
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Only finished rows with the same name and byte size match. A match found here is
            // returned without being written to the cache.
            try (Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DISPLAY_NAME + "=? AND " +
                            MediaStore.Images.Media.SIZE + "=? AND " + MediaStore.Images.Media.IS_PENDING + "=0",
                    new String[]{file.getName(), String.valueOf(file.length())}, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            cursor.getLong(0)).toString();
                }
            } catch (Exception ignored) {}
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Images.Media.MIME_TYPE,
                file.getName().endsWith(".png") ? "image/png"
                        : file.getName().endsWith(".webp") ? "image/webp" : "image/jpeg");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Q on, the file goes under Pictures/PhotoClear, and IS_PENDING=1 keeps the row
            // hidden from other apps until the copy is done.
            values.put(MediaStore.Images.Media.RELATIVE_PATH,
                    Environment.DIRECTORY_PICTURES + "/PhotoClear");
            values.put(MediaStore.Images.Media.IS_PENDING, 1);
        }
        Uri uri = null;
        try {
            uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) throw new IOException("相册不可用");
            try (FileInputStream input = new FileInputStream(file);
                 OutputStream output = resolver.openOutputStream(uri)) {
                if (output == null) throw new IOException("相册不可用");
                byte[] buffer = new byte[8192];
                // Copies the file in 8 KiB chunks until read returns -1.
                for (int read; (read = input.read(buffer)) != -1; ) output.write(buffer, 0, read);
                output.flush();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.clear();
                values.put(MediaStore.Images.Media.IS_PENDING, 0);
                // Clearing the pending flag publishes the row. If zero rows are updated, this is
                // treated as a failure.
                if (resolver.update(uri, values, null, null) < 1) throw new IOException("相册更新失败");
            }
            // commit writes synchronously, so the cache entry is stored before the URI is
            // returned.
            prefs.edit().putString(cacheKey, uri.toString()).commit();
            return uri.toString();
        } catch (Exception e) {
            Log.w("PhotoClearAlbum", "Album export failed", e);
            // The inserted row is deleted on any failure, so no empty or pending entry is left in
            // the gallery.
            if (uri != null) try { resolver.delete(uri, null, null); } catch (Exception ignored) {}
            return null;
        }
    }
}
