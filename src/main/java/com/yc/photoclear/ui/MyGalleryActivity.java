/*
 * Lists the image files in the app's image directory in a grid, newest first. Tapping an image
 * opens it in ShareActivity. A selection mode lets the user delete several images at once. The
 * adapter's isDelete flag and its entities selection list are the shared state, and each change
 * ends with isDelete() rewriting the title and right button to match. loadPhoto rebuilds the list
 * on setup, on resume and after deletion, and drops selections whose files are gone.
 */
package com.yc.photoclear.ui;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.GridView;

import com.yc.basis.base.BasisBaseActivity;
import com.yc.basis.dialog.BaseDialogListener;
import com.yc.basis.dialog.CommonDialog;
import com.yc.basis.utils.File10Util;
import com.yc.basis.utils.Toaster;
import com.yc.photoclear.R;
import com.yc.photoclear.adapter.MyGalleryAdapter;
import com.yc.photoclear.task.ImageTaskManager;
import com.yc.photoclear.task.PhotoTask;
import com.yc.photoclear.task.TaskStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * 我的图库。
 */
public class MyGalleryActivity extends BasisBaseActivity {

    private MyGalleryAdapter adapter;
    private GridView gv;
    /**
     * The adapter holds this same list, so loadPhoto clears and refills it in place rather than
     * replacing it.
     */
    private ArrayList<String> mData = new ArrayList<>();

    @Override
    protected void initView() {
        setContentView(R.layout.activity_my_gallery);
        gv = findViewById(R.id.gv_two);
        adapter = new MyGalleryAdapter(this, mData);
        gv.setAdapter(adapter);
        // In selection mode a tap toggles the image. Otherwise ShareActivity opens with the path,
        // plus a task id when a task record maps to this gallery file.
        gv.setOnItemClickListener((adapterView, view, i, l) -> {
            if (adapter.isDelete) {
                adapter.toggle(mData.get(i));
            } else {
                PhotoTask task = TaskStore.forGallery(mData.get(i));
                Intent intent = new Intent(this, ShareActivity.class)
                        .putExtra("photo", mData.get(i));
                if (task != null) intent.putExtra("taskId", task.id);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void initData() {
        // Tapping the title leaves selection mode.
        titleLayout.title.setOnClickListener(v -> cancelSelection());
        // The adapter reports selection changes so the selected count in the title stays current.
        adapter.updateListener = change -> isDelete();
        titleLayout.setRightTvClick(v -> {
            if (adapter.isDelete) {
                confirmDelete();
            } else {
                adapter.isDelete = true;
                adapter.notifyDataSetChanged();
                isDelete();
            }
        });
        isDelete();
        loadPhoto();
    }

    private void confirmDelete() {
        // An empty selection gets a toast instead of a confirmation dialog.
        if (adapter.entities.isEmpty()) {
            Toaster.toast("请先选择要删除的图片");
            return;
        }
        CommonDialog dialog = new CommonDialog(this);
        dialog.setTitle("删除图片");
        dialog.setDesc("确定从我的图库删除选中的 " + adapter.entities.size() + " 张图片吗？应用内副本删除后无法恢复，系统相册中的副本会保留。");
        dialog.setOk("删除");
        dialog.setBaseDialogListener(new BaseDialogListener() {
            @Override
            public void ok(Object object) {
                // A file counts as failed if its task is still running or if it exists but cannot
                // be deleted. A file that is already missing counts as deleted.
                int failures = 0;
                for (int index = 0; index < adapter.entities.size(); index++) {
                    File file = new File(adapter.entities.get(index));
                    PhotoTask task = TaskStore.forGallery(file.getAbsolutePath());
                    if (task != null && ImageTaskManager.get().running(task.id)) {
                        failures++;
                        continue;
                    }
                    if (file.exists() && !file.delete()) {
                        failures++;
                        continue;
                    }
                    // The record is looked up again after the file is gone and is removed only if
                    // its task is still not running.
                    task = TaskStore.forGallery(file.getAbsolutePath());
                    if (task != null && !ImageTaskManager.get().running(task.id)) TaskStore.delete(task);
                }
                if (failures > 0) Toaster.toast(failures + " 张图片未能删除，请重试");
                // The selection is cleared even when some deletions failed; reloading keeps those
                // files in the grid.
                adapter.entities.clear();
                adapter.isDelete = false;
                loadPhoto();
                isDelete();
            }
        });
        dialog.myShow();
    }

    private void isDelete() {
        if (adapter.isDelete) {
            // With three images selected the title reads "已选 3 张 · 点此取消".
            titleLayout.setTitleText("已选 " + adapter.entities.size() + " 张 · 点此取消");
            titleLayout.setTvRight("删除", getResources().getColor(R.color.main_color), Color.WHITE);
        } else {
            titleLayout.setTitleText("我的图库");
            titleLayout.setTvRight("选择", getResources().getColor(R.color.main_color), Color.WHITE);
        }
    }

    private void loadPhoto() {
        String basePath = File10Util.getBasePath("image");
        // listFiles returns null when the directory is missing or unreadable, which leaves the
        // list empty and shows the empty view.
        File[] files = new File(basePath).listFiles();
        mData.clear();
        if (files != null) {
            // The sort is ascending by modification time and the loop runs backwards. For times
            // 10, 30, 20 the sorted order is 10, 20, 30 and the paths are added as 30, 20, 10.
            Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
            for (int i = files.length - 1; i >= 0; i--) {
                // Lower-casing with Locale.ROOT lets "A.JPG" match. Directories and zero-length
                // files are skipped.
                String name = files[i].getName().toLowerCase(Locale.ROOT);
                boolean image = name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg")
                        || name.endsWith(".webp");
                if (files[i].isFile() && files[i].length() > 0 && image) {
                    mData.add(files[i].getAbsolutePath());
                }
            }
        }
        // Selected paths that are no longer listed are dropped, so the count and the next deletion
        // cover only existing files.
        adapter.entities.retainAll(mData);
        adapter.notifyDataSetChanged();
        isDelete();
        if (mData.size() == 0) {
            showNoMessage();
        } else {
            removeNoMessage();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This check skips the reload when view setup has not yet created the adapter.
        if (adapter != null) loadPhoto();
    }

    @Override
    public void baseClick(View v) {
    }

    private void cancelSelection() {
        if (!adapter.isDelete) return;
        adapter.isDelete = false;
        adapter.entities.clear();
        adapter.notifyDataSetChanged();
        isDelete();
    }

    @Override
    public void onBackPressed() {
        // In selection mode the first back press only cancels the selection; the next one leaves
        // the screen.
        if (adapter.isDelete) cancelSelection();
        else super.onBackPressed();
    }
}
