/*
 * Shows every stored PhotoTask from TaskStore in a list. A tap reopens the job on the screen that
 * fits its state, and a long press deletes the record after confirmation. refresh reloads the
 * whole list from TaskStore on first data load, on each start and after a deletion. It also runs
 * whenever ImageTaskManager reports a change while the screen is started. The listener is
 * registered in onStart and removed in onStop, so updates arrive only while the activity is
 * visible.
 */
package com.yc.photoclear.ui;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.yc.basis.base.BasisBaseActivity;
import com.yc.basis.dialog.BaseDialogListener;
import com.yc.basis.dialog.CommonDialog;
import com.yc.basis.utils.Toaster;
import com.yc.photoclear.R;
import com.yc.photoclear.task.ImageTaskManager;
import com.yc.photoclear.task.PhotoTask;
import com.yc.photoclear.task.TaskStore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Visible, resumable record of all processing jobs on this device. */
public class HistoryActivity extends BasisBaseActivity {
    /**
     * refresh replaces this field rather than changing it, and the adapter reads the field on
     * every call, so it always sees the newest list.
     */
    private List<PhotoTask> tasks = new ArrayList<>();
    private BaseAdapter adapter;
    /**
     * Kept in a field so the same instance goes to observe and to unobserve.
     */
    private final ImageTaskManager.Listener listener = task -> refresh();

    @Override protected void initView() {
        setContentView(R.layout.activity_history);
        ListView list = findViewById(R.id.pc_history_list);
        list.setAdapter(adapter = new BaseAdapter() {
            @Override public int getCount() { return tasks.size(); }
            @Override public Object getItem(int i) { return tasks.get(i); }
            @Override public long getItemId(int i) { return i; }
            @Override public View getView(int i, View v, ViewGroup p) {
                // Reuses the recycled row view when one is given and inflates a new one only when
                // none exists.
                if (v == null) v = LayoutInflater.from(HistoryActivity.this).inflate(R.layout.history_item, p, false);
                // Rows that belong to a batch get a suffix built from batchIndex + 1, so the
                // zero-based index 0 displays as image 1.
                PhotoTask t = tasks.get(i);
                ((TextView) v.findViewById(R.id.pc_history_title)).setText(t.tool + (t.batchId == null ? "" : " · 批量第" + (t.batchIndex + 1) + "张"));
                ((TextView) v.findViewById(R.id.pc_history_info)).setText(new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date(t.createdAt)) + (t.width > 0 ? " · " + t.width + "×" + t.height : ""));
                ((TextView) v.findViewById(R.id.pc_history_state)).setText(t.status() + "  →");
                // A finished task shows its gallery result; an unfinished one shows its source
                // image.
                Glide.with(HistoryActivity.this).load(t.finished() ? t.gallery : t.source).centerCrop().into((ImageView) v.findViewById(R.id.pc_history_photo));
                return v;
            }
        });
        list.setOnItemClickListener((parent, view, position, id) -> {
            PhotoTask task = tasks.get(position);
            // Batch members open BatchActivity whatever their state. A single task opens
            // ShareActivity when finished and DealWithActivity otherwise, and batchId is sent even
            // when it is null.
            startActivity(new Intent(this, task.batchId != null ? BatchActivity.class : (task.finished() ? ShareActivity.class : DealWithActivity.class))
                    .putExtra("taskId", task.id).putExtra("batchId", task.batchId));
        });
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            PhotoTask task = tasks.get(position);
            // A running task cannot be deleted; returning true consumes the long press so no click
            // follows it.
            if (ImageTaskManager.get().running(task.id)) { Toaster.toast("请等待当前任务结束后再删除记录"); return true; }
            CommonDialog dialog = new CommonDialog(this);
            dialog.setTitle("删除处理记录？");
            dialog.setDesc("将删除本机保留的原图副本和暂存结果。我的图库及系统相册中的成品会保留，删除后将无法进行前后对比。");
            dialog.setOk("删除记录");
            dialog.setBaseDialogListener(new BaseDialogListener() {
                @Override
                public void ok(Object o) {
                    // The record is deleted only when the dialog is confirmed, and the list is
                    // then reloaded so the removed row disappears.
                    TaskStore.delete(task);
                    refresh();
                }
            });
            dialog.myShow();
            return true;
        });
    }
    @Override protected void initData() { refresh(); }
    /**
     * The empty-state view shows only when TaskStore returns no tasks.
     */
    private void refresh() { tasks = TaskStore.all(); adapter.notifyDataSetChanged(); findViewById(R.id.pc_history_empty).setVisibility(tasks.isEmpty() ? View.VISIBLE : View.GONE); }
    @Override protected void onStart() { super.onStart(); ImageTaskManager.get().observe(listener); refresh(); }
    @Override protected void onStop() { ImageTaskManager.get().unobserve(listener); super.onStop(); }
    @Override public void baseClick(View v) {}
}
