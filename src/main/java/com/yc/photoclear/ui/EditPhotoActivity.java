/*
 * Loads a scaled copy of a photo, lets the user rotate it in 90-degree steps and pick a crop
 * ratio, then writes the cropped region as a JPEG into photo_drafts and returns that file's path
 * as the result. Decoding and saving run on one background thread, so they run in submission
 * order, and their results come back through runOnUiThread. The saving flag blocks ratio changes,
 * rotation, back and repeated saves while a write is in flight. It also decides whether onDestroy
 * or the save callback recycles the bitmap.
 */
package com.yc.photoclear.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;

import com.yc.basis.base.BasisBaseActivity;
import com.yc.basis.utils.Toaster;
import com.yc.photoclear.R;
import com.yc.photoclear.util.ImageUtils;
import com.yc.photoclear.widget.CropView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Built-in editing covers crop and rotation.
 */
public class EditPhotoActivity extends BasisBaseActivity {
    /**
     * A single thread keeps the load and any save in order; it is shut down in onDestroy.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private CropView crop;
    /**
     * Owned by this activity: replaced on each rotation with the old one recycled, and released on
     * destroy or by a save that finds the page already closing.
     */
    private Bitmap image;
    private boolean saving;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // createTempFile fails if the directory is missing, so it is created before any save can
        // run.
        new File(getFilesDir(), "photo_drafts").mkdirs();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initView() { setContentView(R.layout.activity_edit_photo); crop = findViewById(R.id.pc_crop); }
    @Override
    protected void initData() {
        titleLayout.setTitleText("裁剪与旋转");
        String path = getIntent().getStringExtra("path");
        worker.execute(() -> {
            Bitmap bitmap = null;
            try {
                // Out of memory while decoding leaves bitmap null, which leads to the read-failure
                // toast and closing the page.
                byte[] bytes = ImageUtils.readScaledJpeg(path);
                if (bytes != null) {
                    bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                }
            } catch (OutOfMemoryError ignored) {
            }
            Bitmap result = bitmap;
            runOnUiThread(() -> {
                // If the page closed during decoding, nothing else holds the bitmap, so it is
                // recycled here.
                if (isFinishing() || isDestroyed()) { if (result != null) result.recycle(); return; }
                if (result == null) { Toaster.toast("照片无法读取"); finish(); return; }
                image = result;
                crop.setImage(result);
            });
        });
        findViewById(R.id.pc_ratio_original).setOnClickListener(v -> ratio(0f));
        findViewById(R.id.pc_ratio_square).setOnClickListener(v -> ratio(1f));
        findViewById(R.id.pc_ratio_landscape).setOnClickListener(v -> ratio(4f / 3f));
        findViewById(R.id.pc_ratio_portrait).setOnClickListener(v -> ratio(3f / 4f));
        findViewById(R.id.pc_rotate).setOnClickListener(v -> {
            if (image == null || saving) return;
            try {
                Matrix matrix = new Matrix();
                matrix.postRotate(90);
                Bitmap rotated = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
                Bitmap old = image;
                image = rotated;
                crop.setImage(image);
                // The identity check keeps the bitmap now shown from being recycled if
                // createBitmap returned the same object.
                if (old != rotated) old.recycle();
            } catch (OutOfMemoryError error) {
                Toaster.toast("内存不足，请稍后再试");
            }
        });
        findViewById(R.id.pc_edit_done).setOnClickListener(v -> save());
    }

    private void ratio(float value) { if (!saving) crop.setRatio(value); }
    private void save() {
        if (image == null || saving) return;
        saving = true;
        findViewById(R.id.pc_edit_done).setEnabled(false);
        // The rectangle is read on the UI thread before the work is queued, so later crop changes
        // do not affect this save.
        Rect rect = crop.cropPixels();
        worker.execute(() -> {
            File file = null;
            Bitmap bitmap = null;
            try {
                bitmap = Bitmap.createBitmap(image, rect.left, rect.top, rect.width(), rect.height());
                file = File.createTempFile("edit_", ".jpg", new File(getFilesDir(), "photo_drafts"));
                try (FileOutputStream writer = new FileOutputStream(file)) {
                    // A failed compress is turned into an exception so the catch path deletes the
                    // partial file.
                    if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 95, writer)) throw new IOException();
                    // Flushing to disk before returning the path lets the caller load the complete
                    // file.
                    writer.getFD().sync();
                }
                final File saved = file;
                runOnUiThread(() -> {
                    // onDestroy skipped the release because saving was still true, so the image is
                    // released here along with the now-unused file.
                    if (isFinishing() || isDestroyed()) { saved.delete(); releaseImage(); return; }
                    saving = false;
                    setResult(RESULT_OK, new Intent().putExtra("path", saved.getAbsolutePath()));
                    finish();
                });
            } catch (Exception | OutOfMemoryError error) {
                if (file != null) file.delete();
                runOnUiThread(() -> {
                    saving = false;
                    if (isFinishing() || isDestroyed()) { releaseImage(); return; }
                    findViewById(R.id.pc_edit_done).setEnabled(true);
                    Toaster.toast("编辑保存失败，请检查手机空间");
                });
            } finally {
                // createBitmap may hand back the source itself, so the crop is recycled only when
                // it is a separate object from image.
                if (bitmap != null && bitmap != image) bitmap.recycle();
            }
        });
    }

    @Override
    public void onBackPressed() { if (!saving) super.onBackPressed(); else Toaster.toast("正在保存，请稍候"); }
    private void releaseImage() { if (image != null) { image.recycle(); image = null; } }
    @Override
    protected void onDestroy() { worker.shutdown(); super.onDestroy(); if (!saving) releaseImage(); }
    @Override
    public void baseClick(View v) { }
}
