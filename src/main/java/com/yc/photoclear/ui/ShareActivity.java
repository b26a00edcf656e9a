/*
 * Shows a finished photo, optionally as a before/after comparison, and lets the user share it,
 * save it to the system album or pick another tool. The path comes from the PhotoTask record when
 * the taskId extra resolves, otherwise from the "photo" extra. Task-backed saves go through
 * ImageTaskManager, and progress arrives via a listener registered only between onStart and
 * onStop. Other saves run SaveUtils.exportAlbum on a background thread and keep the result in
 * legacyAlbumUri. render() rebuilds the status text and save button from this state after each
 * change.
 */
package com.yc.photoclear.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.yc.basis.base.BasisBaseActivity;
import com.yc.basis.utils.Toaster;
import com.yc.photoclear.R;
import com.yc.photoclear.entity.MainEntity;
import com.yc.photoclear.task.ImageTaskManager;
import com.yc.photoclear.task.PhotoTask;
import com.yc.photoclear.task.TaskStore;
import com.yc.photoclear.util.ImageShareUtils;
import com.yc.photoclear.util.SaveUtils;
import com.yc.photoclear.widget.CompareView;

import java.io.File;

public class ShareActivity extends BasisBaseActivity {

    private String path;
    private PhotoTask task;
    /**
     * The id is kept apart from the task so onStart and the listener can fetch the record again.
     */
    private String taskId;
    private CompareView compare;
    private RequestManager images;
    private CustomTarget<Bitmap> beforeTarget;
    private CustomTarget<Bitmap> afterTarget;
    private ActivityResultLauncher<String> permission;
    /**
     * This is the album URI from the last non-task export, passed back into the next export. It is
     * null until one succeeds.
     */
    private String legacyAlbumUri;
    /**
     * True only while a background export runs. It blocks a second export and disables the save
     * button.
     */
    private boolean exporting;

    /**
     * Updates for other tasks are ignored. With no taskId, equals(null) is false, so every update
     * is ignored.
     */
    private final ImageTaskManager.Listener listener = next -> {
        if (next != null && next.id.equals(taskId)) {
            task = next;
            render();
        }
    };

    @Override
    protected void initView() {
        setContentView(R.layout.activity_share);
        images = Glide.with(this);
        compare = findViewById(R.id.pc_compare);

        taskId = getIntent().getStringExtra("taskId");
        // With no id, or an id the store cannot resolve, the photo extra supplies the path.
        task = taskId == null ? null : TaskStore.get(taskId);
        path = task == null ? getIntent().getStringExtra("photo") : task.gallery;
        // AndroidX requires launchers to be registered before the activity is started, hence here
        // in setup. A denial keeps the gallery copy and only toasts.
        permission = registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
            if (granted) export();
            else Toaster.toast("照片仍保留在我的图库，可稍后授权保存");
        });

        findViewById(R.id.tv_share).setOnClickListener(view -> {
            // Existence is checked again at click time because the file can be deleted while this
            // screen is open.
            if (path == null || !new File(path).isFile()) {
                Toaster.toast("图片已不存在");
                return;
            }
            ImageShareUtils.share(this, path);
        });
        findViewById(R.id.pc_save_again).setOnClickListener(v -> {
            // Below Android Q, writing to the shared album needs WRITE_EXTERNAL_STORAGE. On Q and
            // later the export runs directly.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            } else {
                export();
            }
        });
        findViewById(R.id.pc_continue).setOnClickListener(v -> chooseTool());
        findViewById(R.id.pc_compare_hint).setOnClickListener(v -> compare.reset());
        compare.setDividerListener(fraction -> {
            SeekBar seek = findViewById(R.id.pc_compare_slider);
            // The divider fraction maps to a 0–100 slider position; for example, 0.456 rounds to
            // 46. The slider is only set when the value differs.
            int next = Math.round(fraction * 100);
            if (seek.getProgress() != next) seek.setProgress(next);
        });
        ((SeekBar) findViewById(R.id.pc_compare_slider)).setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Slider progress is divided by 100 to mirror the rounding above, so 50
                        // becomes 0.5.
                        compare.setFraction(progress / 100f);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
    }

    @Override
    protected void initData() {
        // A missing photo ends the screen before any image loading starts.
        if (path == null || !new File(path).isFile()) {
            Toaster.toast("图片不存在，请到我的图库重新选择");
            finish();
            return;
        }
        // The comparison needs a task whose source file still exists. Otherwise the slider is
        // hidden and the hint says the original was not kept.
        boolean hasBefore = task != null && task.source != null && new File(task.source).isFile();
        findViewById(R.id.pc_compare_slider).setVisibility(hasBefore ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.pc_compare_hint)).setText(hasBefore
                ? "拖动滑杆对比 · 双指放大 · 点此复位"
                : "双指放大查看细节 · 点此复位（原图未保留）");

        afterTarget = target(false);
        // Decoding is capped to a 2048×2048 box with fitCenter so large photos are scaled down
        // before display.
        images.asBitmap().load(path).override(2048, 2048)
                .fitCenter().into(afterTarget);
        if (hasBefore) {
            beforeTarget = target(true);
            images.asBitmap().load(task.source).override(2048, 2048)
                    .fitCenter().into(beforeTarget);
        }
        render();
    }

    /**
     * The flag selects which side of the comparison receives the bitmap. Clearing it to null on
     * onLoadCleared stops the view from holding a bitmap Glide has released.
     */
    private CustomTarget<Bitmap> target(boolean before) {
        return new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(@NonNull Bitmap bitmap, Transition<? super Bitmap> transition) {
                if (before) compare.setBefore(bitmap);
                else compare.setAfter(bitmap);
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
                if (before) compare.setBefore(null);
                else compare.setAfter(null);
            }
        };
    }

    private void render() {
        // This is skipped once finishing because listener and thread callbacks can arrive after
        // finish.
        if (isFinishing()) return;
        // The ternary binds looser than ||. With a task, saved depends only on albumUri; without
        // one, either legacyAlbumUri or the albumSaved extra counts.
        boolean saved = task != null ? task.albumUri != null : legacyAlbumUri != null
                || getIntent().getBooleanExtra("albumSaved", false);
        String status = saved ? "已保存至手机相册和我的图库" : "已保存至我的图库，未能写入系统相册";
        // A photo opened with no task, no albumSaved extra and no export yet is treated as an
        // older gallery item.
        if (task == null && !getIntent().hasExtra("albumSaved") && legacyAlbumUri == null) status = "历史照片 · 已保存在我的图库，可另存到相册";
        // A task adds a header line such as "高清放大 · 4000 × 3000", and its message, when present,
        // replaces the status.
        if (task != null) status = task.tool + " · " + task.width + " × " + task.height + "\n"
                + (task.message == null ? status : task.message);
        ((TextView) findViewById(R.id.pc_save_status)).setText(status);

        // && binds tighter, so busy is exporting, or a known task that is still running.
        boolean busy = exporting || taskId != null && ImageTaskManager.get().running(taskId);
        TextView save = findViewById(R.id.pc_save_again);
        save.setEnabled(!busy);
        save.setText(busy ? "正在保存…" : saved ? "已保存 · 再次检查相册" : "保存到手机相册");
    }

    private void export() {
        // A second tap while exporting, or a null path, is ignored.
        if (exporting || path == null) return;
        if (task != null) {
            // A false return means the manager refused the export. The button still reflects the
            // task's running state through render.
            if (!ImageTaskManager.get().export(task)) Toaster.toast("已有任务处理中，请稍候");
            render();
            return;
        }
        // The flag is set and rendered before the thread starts so the button disables at once.
        exporting = true;
        render();
        new Thread(() -> {
            // The previous URI is passed in. The result replaces it even when null, so a failed
            // export resets the status to unsaved.
            String result = SaveUtils.exportAlbum(new File(path), legacyAlbumUri);
            // State and views are updated back on the UI thread.
            runOnUiThread(() -> {
                exporting = false;
                legacyAlbumUri = result;
                render();
                if (result == null) Toaster.toast("保存失败，请检查相册权限和手机空间");
            });
        }).start();
    }

    private void chooseTool() {
        String[] tools = {"清晰度增强", "图像去雾", "对比度增强", "高清放大", "拉伸恢复", "图像上色"};
        // Dialog positions map to these tool indexes; for example, choosing "高清放大" (position 3)
        // sends index 4.
        int[] indexes = {0, 2, 3, 4, 5, 7};
        new AlertDialog.Builder(this).setTitle("继续优化照片").setItems(tools, (dialog, which) ->
                        startActivity(new Intent(this, DealWithActivity.class).putExtra("path", path)
                                .putExtra("index", indexes[which]).putExtra("MainEntity",
                                        new MainEntity(tools[which], R.drawable.pc_ic_clear, indexes[which]))))
                .setNegativeButton("取消", null).show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Observing only while started limits updates to a visible screen. The task is re-read
        // here to pick up changes made while stopped.
        ImageTaskManager.get().observe(listener);
        if (taskId != null) {
            task = TaskStore.get(taskId);
            render();
        }
    }

    @Override
    protected void onStop() {
        ImageTaskManager.get().unobserve(listener);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Clearing both targets stops Glide from delivering into a destroyed view and releases
        // their bitmaps.
        if (beforeTarget != null) images.clear(beforeTarget);
        if (afterTarget != null) images.clear(afterTarget);
        super.onDestroy();
    }

    @Override
    public void baseClick(View v) {
    }
}
