/*
 * Lets a logged-in member pick up to nine images and one tool, check the day's quota with the
 * server, confirm, and hand the photos to ImageTaskManager as one batch, then follow, pause,
 * resume and export that batch. batchId switches the screen between two modes: null means the list
 * shows the local selection, and non-null means it shows the batch's task records loaded from the
 * manager. refresh() redraws every control from that mode, the manager's busy state and the
 * checking flag, and it runs after each change and on every manager event. onStart registers the
 * manager listener and onStop removes it, invalidating any quota check in flight and closing the
 * confirmation dialog.
 */
package com.yc.photoclear.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.yc.basis.base.BasisBaseActivity;
import com.yc.basis.http.BaseHttpListener;
import com.yc.basis.utils.SPUtils;
import com.yc.basis.utils.Toaster;
import com.yc.photoclear.R;
import com.yc.photoclear.dialog.LoginDialog;
import com.yc.photoclear.http.HttpData;
import com.yc.photoclear.http.QuotaApi;
import com.yc.photoclear.task.ImageTaskManager;
import com.yc.photoclear.task.PhotoTask;
import com.yc.photoclear.task.TaskStore;
import com.yc.photoclear.util.ToolInfo;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * 批量处理页。
 *
 * 选择最多 9 张图和一种工具，核对额度并确认后成组处理。图片选择器授权可持久化，
 * 列表和工具保存到 Bundle。列表点击只查看关联单图任务，不执行自动重新上传。
 */
public class BatchActivity extends BasisBaseActivity {

    /**
     * Caps the selection: the picker is built with this limit, and picked() also rejects a larger
     * list outright instead of trimming it.
     */
    private static final int MAX = 9;

    private Spinner tool;
    private TextView estimate;
    private TextView summary;
    private TextView start;
    private TextView pause;
    private TextView pick;
    private TextView save;
    private BaseAdapter adapter;
    private ActivityResultLauncher<PickVisualMediaRequest> picker;
    private ActivityResultLauncher<String> permission;
    /**
     * Null on a fresh launch; initData then takes batchId from the intent extra or from the first
     * stored task that has one.
     */
    private Bundle restored;
    private AlertDialog confirmation;
    /**
     * Null while photos are only selected locally; once a batch starts or is restored, the list,
     * summary and buttons describe that batch's tasks.
     */
    private String batchId;
    private final ArrayList<String> sources = new ArrayList<>();
    private final List<PhotoTask> tasks = new ArrayList<>();
    /**
     * Not final, so the lookup can be replaced; by default it calls HttpData.quota, and the
     * returned Disposable is collected in calls.
     */
    private QuotaLookup quotaLookup = HttpData::quota;
    private final CompositeDisposable calls = new CompositeDisposable();
    /**
     * Any task change redraws the whole screen; it is registered in onStart and removed in onStop.
     */
    private final ImageTaskManager.Listener listener = task -> refresh();
    /**
     * Incremented for each quota check and in onStop; callbacks compare the value they captured,
     * so a late response to an older check, or one arriving after onStop, is ignored.
     */
    private long quotaGeneration;
    /**
     * True during the quota request and while the confirmation dialog is open; it disables the
     * tool, pick and start controls and long-press removal.
     */
    private boolean checking;

    /** Keeps the saved state for initData. */
    @Override
    protected void create(Bundle bundle) {
        restored = bundle;
    }

    /** Builds pickers, complete list callbacks, and long-press removal for unstarted photos. */
    @Override
    protected void initView() {
        setContentView(R.layout.activity_batch);
        tool = findViewById(R.id.pc_batch_tool);
        estimate = findViewById(R.id.pc_batch_estimate);
        summary = findViewById(R.id.pc_batch_summary);
        start = findViewById(R.id.pc_batch_start);
        pick = findViewById(R.id.pc_batch_pick);
        save = findViewById(R.id.pc_batch_export);
        pause = findViewById(R.id.pc_batch_pause);
        tool.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, ToolInfo.NAMES));
        picker = registerForActivityResult(new ActivityResultContracts.PickMultipleVisualMedia(MAX), this::picked);
        // Used only below Android 10, where writing to shared storage needs
        // WRITE_EXTERNAL_STORAGE; on a grant the export runs at once.
        permission = registerForActivityResult(new ActivityResultContracts.RequestPermission(), ok -> {
            if (ok) export();
            else Toaster.toast("成品仍保留在我的图库，可稍后授权保存");
        });
        pick.setOnClickListener(v -> {
            // The membership check comes first, so a guest or non-member never reaches the picker,
            // and a new selection is refused while the manager is processing.
            if (!member()) return;
            if (ImageTaskManager.get().isBusy()) {
                Toaster.toast("请先等待或暂停当前任务");
                return;
            }
            picker.launch(new PickVisualMediaRequest.Builder().setMediaType(
                    ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE).build());
        });
        tool.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p, View v, int i, long id) { estimate(); }
            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });
        start.setOnClickListener(v -> confirm());
        pause.setOnClickListener(v -> {
            ImageTaskManager.get().pauseBatch();
            Toaster.toast("当前照片处理完成后暂停，其余照片不会上传");
        });
        save.setOnClickListener(v -> {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) permission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            else export();
        });

        // Rows show local photos before submission and task records afterwards.
        adapter = new BaseAdapter() {
            // Row count and items follow the mode: the local Uri strings before submission, the
            // PhotoTask list filled by refresh() afterwards.
            @Override public int getCount() { return batchId == null ? sources.size() : tasks.size(); }
            @Override public Object getItem(int position) { return batchId == null ? sources.get(position) : tasks.get(position); }
            @Override public long getItemId(int position) { return position; }
            @Override public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView == null
                        ? LayoutInflater.from(BatchActivity.this).inflate(R.layout.history_item, parent, false)
                        : convertView;
                PhotoTask task = batchId == null ? null : tasks.get(position);
                // For a task, the finished gallery result is shown, otherwise the original source;
                // before submission it is the picked Uri string.
                String image = task == null ? sources.get(position) : task.finished() ? task.gallery : task.source;
                Glide.with(BatchActivity.this).load(image).centerCrop()
                        .into((ImageView) row.findViewById(R.id.pc_history_photo));
                ((TextView) row.findViewById(R.id.pc_history_title)).setText(
                        getString(R.string.pc_batch_photo_label, position + 1,
                                task == null ? "" : " · " + task.tool));
                ((TextView) row.findViewById(R.id.pc_history_info)).setText(task == null ? "选好后统一处理 · 长按可移除"
                        : task.message == null ? "点击查看此任务" : task.message);
                ((TextView) row.findViewById(R.id.pc_history_state)).setText(task == null ? "待确认" : task.status() + " →");
                return row;
            }
        };
        ListView list = findViewById(R.id.pc_batch_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            // Local rows are not clickable; only task rows open a screen.
            if (batchId == null) return;
            PhotoTask task = tasks.get(position);
            // A task the manager is still running and not yet finished is not opened again;
            // finished tasks open ShareActivity and all others open DealWithActivity with the task
            // id.
            if (ImageTaskManager.get().running(task.id) && !task.finished()) {
                Toaster.toast("此照片已在队列中，无需重复提交");
                return;
            }
            startActivity(new Intent(this, task.finished() ? ShareActivity.class : DealWithActivity.class)
                    .putExtra("taskId", task.id));
        });
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            // Removal works only on a local selection with no quota check pending; returning false
            // leaves the long press unconsumed.
            if (batchId != null || checking) return false;
            sources.remove(position);
            refresh();
            return true;
        });
    }

    @Override
    protected void initData() {
        titleLayout.setTitleText(getString(R.string.pc_batch_title));
        batchId = getIntent().getStringExtra("batchId");
        if (restored != null) {
            // Saved state wins over the intent extra, including a saved null batchId, so a
            // restored local selection stays local.
            batchId = restored.getString("batchId");
            ArrayList<String> saved = restored.getStringArrayList("sources");
            if (saved != null) {
                sources.clear();
                sources.addAll(saved);
            }
            // In batch mode, refresh() may change this again to match the first task's type.
            tool.setSelection(restored.getInt("tool", 0));
        } else if (batchId == null) {
            // Fall back to the first stored task that belongs to a batch; nothing is started here.
            for (PhotoTask task : TaskStore.all()) {
                if (task.batchId != null) { batchId = task.batchId; break; }
            }
        }
        refresh();
    }

    /**
     * Returns false after showing the login dialog for a guest or opening VipActivity for a
     * non-member; callers simply stop.
     */
    private boolean member() {
        if (!SPUtils.isLogin()) {
            new LoginDialog(this).myShow();
            return false;
        }
        if (!SPUtils.isVip()) {
            Toaster.toast("批量处理需开通会员");
            startActivity(new Intent(this, VipActivity.class));
            return false;
        }
        return true;
    }

    /** Deduplicates and persists grants before storing a selection; no task is created here. */
    private void picked(List<Uri> selected) {
        if (selected == null || selected.isEmpty()) return;
        // A list over the limit is rejected whole, and the previous selection stays.
        if (selected.size() > MAX) {
            Toaster.toast("一次最多9张，请减少选择后重试");
            return;
        }
        LinkedHashSet<String> unique = new LinkedHashSet<>();
        for (Uri uri : selected) {
            // Keep read access across restarts where the provider allows it.
            try { getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION); }
            catch (SecurityException ignored) { }
            // LinkedHashSet drops repeats but keeps pick order, e.g. [a, b, a] becomes [a, b].
            unique.add(uri.toString());
        }
        sources.clear();
        sources.addAll(unique);
        // A new selection leaves batch mode, so the list and estimate switch back to the local
        // photos.
        batchId = null;
        refresh();
    }

    /** Lists the batch tasks that were never submitted and are paused or queued. */
    private List<PhotoTask> pending() {
        List<PhotoTask> unfinished = new ArrayList<>();
        for (PhotoTask task : tasks) {
            // UNCERTAIN, FAILED and submitted tasks are excluded, so resume never resends a photo
            // whose upload may already have happened.
            if (!task.submitted && ("PAUSED".equals(task.state) || "QUEUED".equals(task.state))) unfinished.add(task);
        }
        return unfinished;
    }

    /** Shows the maximum quota use for the current selection or batch. */
    private void estimate() {
        if (estimate == null) return;
        // Before submission every selected photo counts; after it, only the resumable tasks from
        // pending().
        int count = batchId == null ? sources.size() : pending().size();
        if (count > 0) estimate.setText("预计最多使用 " + count + " 次额度 · 以实际成功处理为准");
        else if (batchId == null) estimate.setText("选择照片后查看预计用量");
        else {
            // Starts true only for a non-empty list and stays true only if every task finished; an
            // empty batch gets the "nothing to submit" text.
            boolean finished = !tasks.isEmpty();
            for (PhotoTask task : tasks) finished &= task.finished();
            estimate.setText(finished ? "本批次已完成 · 查看成品和再次保存不另计次" : "暂无待提交照片 · 点击单张查看任务状态");
        }
    }

    /**
     * Reloads the batch tasks and updates the buttons, summary and list.
     * Local selections allow list edits; a started batch only allows resume and export.
     */
    private void refresh() {
        // Guards calls made before initView builds the adapter, or from a manager event after the
        // activity is closing.
        if (adapter == null || isDestroyed() || isFinishing()) return;
        tasks.clear();
        tasks.addAll(ImageTaskManager.batch(batchId));
        if (batchId != null && !tasks.isEmpty()) {
            for (int i = 0; i < ToolInfo.TYPES.length; i++) {
                // Makes the spinner show the batch's tool, using the first task's type; it is
                // reselected only when it differs.
                if (ToolInfo.TYPES[i] == tasks.get(0).type && tool.getSelectedItemPosition() != i) {
                    tool.setSelection(i);
                }
            }
        }
        boolean busy = ImageTaskManager.get().isBusy();
        boolean active = ImageTaskManager.get().batchRunning(batchId);
        // The tool is fixed once a batch exists, and nothing can be picked or started while the
        // manager is busy or a check is pending.
        tool.setEnabled(batchId == null && !busy && !checking);
        pick.setEnabled(!busy && !checking);
        // Start also needs something to send: a non-empty selection, or at least one resumable
        // task.
        start.setEnabled(!busy && !checking
                && (batchId == null ? !sources.isEmpty() : !pending().isEmpty()));
        start.setText(checking ? "正在核对额度…" : active
                ? (ImageTaskManager.get().exportingBatch() ? "正在保存到相册…" : "正在逐张处理…")
                : batchId == null ? "确认并开始处理" : "继续未提交的照片");
        // Pause is shown only while this batch is processing, not while it is saving to the album.
        pause.setVisibility(active && !ImageTaskManager.get().exportingBatch() ? View.VISIBLE : View.GONE);
        int done = 0;
        int uncertain = 0;
        int saved = 0;
        int failed = 0;
        for (PhotoTask task : tasks) {
            // Each task lands in at most one bucket; PAUSED and QUEUED tasks are counted through
            // pending(). E.g. three finished (two with albumUri), one UNCERTAIN and one FAILED
            // give done 3, saved 2, uncertain 1, failed 1.
            if (task.finished()) { done++; if (task.albumUri != null) saved++; }
            else if ("UNCERTAIN".equals(task.state)) uncertain++;
            else if ("FAILED".equals(task.state) || "SAVE_FAILED".equals(task.state)) failed++;
        }
        // Export needs an idle manager and at least one finished task; the button is hidden in
        // selection mode.
        save.setEnabled(!busy && done > 0);
        save.setVisibility(batchId == null ? View.GONE : View.VISIBLE);
        summary.setText(batchId == null
                ? sources.isEmpty() ? getString(R.string.pc_batch_empty) : "已选 " + sources.size() + " 张 · 长按照片可移除"
                : "共 " + tasks.size() + " 张 · 已完成 " + done + " · 相册已保存 " + saved + "\n"
                + "待继续 " + pending().size() + " · 结果待确认 " + uncertain + " · 处理或保存失败 " + failed
                + "\n点击单张查看结果或查询原任务，待确认任务不会自动重传。");
        // Disabled controls are dimmed to 45% opacity.
        start.setAlpha(start.isEnabled() ? 1f : .45f);
        pick.setAlpha(pick.isEnabled() ? 1f : .45f);
        save.setAlpha(save.isEnabled() ? 1f : .45f);
        estimate();
        adapter.notifyDataSetChanged();
    }

    /**
     * Checks the remaining quota, then asks for confirmation before starting or resuming the batch.
     * The selected tool position is mapped to its type only after the user confirms.
     */
    private void confirm() {
        // Ignores taps during a check, while the manager is busy, or from a non-member.
        if (checking || ImageTaskManager.get().isBusy() || !member()) return;
        int count = batchId == null ? sources.size() : pending().size();
        if (count == 0) return;
        // Set before the request so refresh() locks the controls at once.
        checking = true;
        refresh();
        // Captured for the callbacks' stale-response test.
        long generation = ++quotaGeneration;
        // Effectively final copy of count, for use inside the callback.
        int requested = count;
        calls.add(quotaLookup.check(new BaseHttpListener() {
            @Override public void success(Object result) {
                if (generation != quotaGeneration || isFinishing() || isDestroyed()) return;
                checking = false;
                refresh();
                int remaining = ((QuotaApi.QuotaResponse) result).getRemaining();
                // No quota left stops both new and resumed batches.
                if (remaining <= 0) {
                    Toaster.toast("今日额度已用完，请明天再试");
                    return;
                }
                // Resume requires enough quota for every pending task; only a new selection may be
                // cut down.
                if (batchId != null && remaining < requested) {
                    Toaster.toast("当前剩余 " + remaining + " 次，请点单张处理或额度恢复后继续");
                    return;
                }
                // A new selection is trimmed to the quota: 7 requested with 4 remaining gives 4,
                // so only the first four photos are submitted and the dialog says so.
                int actualCount = Math.min(requested, remaining);
                // Selection and batch id are captured when the dialog is built, and the confirm
                // action uses these copies.
                ArrayList<String> snapshot = new ArrayList<>(sources);
                String id = batchId;
                // TYPES and NAMES are indexed by spinner position, while OPS below is indexed by
                // the type value itself.
                int type = ToolInfo.TYPES[tool.getSelectedItemPosition()];
                String name = ToolInfo.NAMES[tool.getSelectedItemPosition()];
                // Keep the controls locked while the confirmation dialog is open.
                checking = true;
                refresh();
                confirmation = new AlertDialog.Builder(BatchActivity.this)
                        .setTitle("确认批量处理")
                        .setMessage((actualCount < requested
                                ? "今日剩余 " + remaining + " 次，仅处理前 " + actualCount + " 张，其余照片不会提交。\n\n"
                                : "") + actualCount + " 张照片，最多使用 " + actualCount + " 次额度。"
                                + "图片将上传处理；失败不扣次，结果待确认时请先找回，不会自动重传。")
                        .setPositiveButton("确认开始", (dialog, which) -> {
                            try {
                                // A new batch gets its id from startBatch, and clearing sources
                                // switches the screen into batch mode; an existing id is resumed
                                // instead.
                                if (id == null) { batchId = ImageTaskManager.get()
                                        .startBatch(snapshot.subList(0, actualCount), type, name, ToolInfo.OPS[type]);
                                    sources.clear(); }
                                else if (!ImageTaskManager.get().resumeBatch(id)) Toaster.toast("暂无可继续的任务或已有任务处理中");
                                refresh();
                            } catch (Exception e) {
                                // The selection is kept so the user can retry.
                                Toaster.toast(e.getMessage() == null ? "无法创建任务，请检查手机空间" : e.getMessage());
                                // After a failure batchId stays null and sources is untouched, so
                                // the same selection can be confirmed again.
                                refresh();
                            }
                        }).setNegativeButton("取消", null).create();
                // Runs however the dialog closes (either button, back, or onStop), clearing
                // checking so the controls unlock.
                confirmation.setOnDismissListener(dialog -> { checking = false; refresh(); });
                confirmation.show();
            }
            @Override public void error(String message) {
                // A stale or late error is ignored just like a stale success.
                if (generation != quotaGeneration || isFinishing() || isDestroyed()) return;
                checking = false;
                refresh();
                Toaster.toast("额度未确认，请检查网络后重试");
            }
        }));
    }

    /** Saves the finished results of the batch to the album. */
    private void export() {
        // The manager reports false when nothing can be saved or another job is running.
        if (!ImageTaskManager.get().exportBatch(batchId)) Toaster.toast("暂无可保存的成品，或已有任务处理中");
        refresh();
    }

    @Override protected void onStart() {
        super.onStart();
        ImageTaskManager.get().observe(listener);
        // Clears a check that onStop cut short, since its callbacks will now be ignored.
        checking = false;
        refresh();
    }

    @Override protected void onStop() {
        // Any quota response that arrives after this is treated as stale.
        quotaGeneration++;
        // Invalidate pending quota callbacks and close the dialog; the selection is kept.
        if (confirmation != null) confirmation.dismiss();
        // Clearing disposes the pending requests but keeps the container usable for the next
        // onStart.
        calls.clear();
        ImageTaskManager.get().unobserve(listener);
        super.onStop();
    }

    /** Saves the batch id, selection and tool; tasks are reloaded from their own store. */
    @Override protected void onSaveInstanceState(Bundle outState) {
        outState.putString("batchId", batchId);
        // Only the local selection is saved; task records are reloaded by refresh().
        outState.putStringArrayList("sources", sources);
        outState.putInt("tool", tool.getSelectedItemPosition());
        super.onSaveInstanceState(outState);
    }

    @Override public void onBackPressed() {
        // Leaving does not stop the batch; the toast only says it continues while the process
        // lives.
        if (ImageTaskManager.get().batchRunning(batchId)) {
            Toaster.toast("应用进程存活时继续处理，可从批量入口或处理记录查看");
        }
        super.onBackPressed();
    }

    @Override public void baseClick(View v) { }

    /** Checks the remaining daily quota. */
    private interface QuotaLookup {
        /**
         * Returns the request's Disposable so it can be cancelled in onStop.
         */
        Disposable check(BaseHttpListener listener);
    }
}
