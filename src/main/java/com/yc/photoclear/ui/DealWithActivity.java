/*
 * Shows one photo with the state of its processing task, and starts, resumes or queries that task
 * through ImageTaskManager. The photo path, tool index, tool name and task id come from the
 * launching intent and are overridden by any Bundle that create() stored. A task found in
 * TaskStore takes precedence in initData and again on every render. Between onStart and onStop the
 * page observes the manager and runs a one-second ticker. render is the one place that maps task
 * state to the buttons, and once a task is finished it opens ShareActivity and closes this page.
 */
package com.yc.photoclear.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.bumptech.glide.Glide;
import com.yc.basis.base.BasisBaseActivity;
import com.yc.basis.dialog.BaseDialogListener;
import com.yc.basis.dialog.CommonDialog;
import com.yc.basis.http.BaseHttpListener;
import com.yc.basis.utils.SPUtils;
import com.yc.basis.utils.Toaster;
import com.yc.photoclear.R;
import com.yc.photoclear.dialog.LoginDialog;
import com.yc.photoclear.entity.MainEntity;
import com.yc.photoclear.http.HttpData;
import com.yc.photoclear.http.QuotaApi;
import com.yc.photoclear.task.ImageTaskManager;
import com.yc.photoclear.task.PhotoTask;
import com.yc.photoclear.task.TaskStore;
import com.yc.photoclear.util.ToolInfo;

import io.reactivex.disposables.CompositeDisposable;

/**
 * Processing task page: photo preview and task progress.
 */
public class DealWithActivity extends BasisBaseActivity {

    /**
     * Holds the pending quota requests; onStop clears them so a late response cannot write into a
     * stopped page, and clear() keeps the container usable for the next quota() call.
     */
    private final CompositeDisposable calls = new CompositeDisposable();
    /**
     * Bound to the main looper so tick can touch views directly.
     */
    private final Handler timer = new Handler(Looper.getMainLooper());
    private ImageView icon;
    private TextView button;
    private TextView stage;
    private TextView message;
    private TextView quota;
    private ActivityResultLauncher<Intent> editor;
    /**
     * Bundle handed to create(), read in initView to override the intent extras.
     */
    private Bundle restored;
    private String path;
    /**
     * Null means no task exists yet for this photo, which is the only state where editing is
     * allowed; start() sets it and an edited photo clears it.
     */
    private String taskId;
    /**
     * Index into ToolInfo.OPS; -1 marks a missing extra and is rejected by the range check in
     * initData.
     */
    private int type;
    private String tool;
    /**
     * Keeps ShareActivity from being launched twice when render runs repeatedly for a finished
     * task, for example from onStart and then from the listener.
     */
    private boolean opening;

    /**
     * Reposts itself every second whether or not a task is running, so it keeps going until onStop
     * removes it; a task created 12.5 s ago shows 12 seconds because of integer division, and
     * Math.max keeps a clock that moved backwards at 0.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            PhotoTask task = taskId == null ? null : TaskStore.get(taskId);
            if (task != null && ImageTaskManager.get().running(task.id)) {
                long seconds = Math.max(0, (System.currentTimeMillis() - task.createdAt) / 1000);
                stage.setText(task.status() + " · 已等待 " + seconds + " 秒");
            }
            timer.postDelayed(this, 1000);
        }
    };

    /**
     * Updates for any task other than the one on this page are dropped.
     */
    private final ImageTaskManager.Listener listener = task -> {
        if (task == null || !task.id.equals(taskId)) {
            return;
        }
        render(task);
    };

    @Override
    protected void initView() {
        setContentView(R.layout.activity_deal_with);
        icon = findViewById(R.id.iv_deal_with_icon);
        button = findViewById(R.id.tv_deal_with_cl);
        stage = findViewById(R.id.pc_stage);
        message = findViewById(R.id.pc_task_message);
        quota = findViewById(R.id.pc_quota);
        taskId = getIntent().getStringExtra("taskId");
        path = getIntent().getStringExtra("path");
        type = getIntent().getIntExtra("index", -1);
        MainEntity entity = (MainEntity) getIntent().getSerializableExtra("MainEntity");
        tool = entity == null ? null : entity.name;
        // Saved values win over the intent; taskId is replaced whenever the key exists, so a saved
        // null (no task yet) also discards the intent's task id.
        if (restored != null) {
            path = restored.getString("path", path);
            if (restored.containsKey("taskId")) {
                taskId = restored.getString("taskId");
            }
            type = restored.getInt("type", type);
            tool = restored.getString("tool", tool);
        }
        // registerForActivityResult has to be called before the activity is started, so the
        // launcher is created here rather than on click.
        editor = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                path = result.getData().getStringExtra("path");
                // The edited file is a different photo, so the old task no longer belongs to it.
                taskId = null;
                Glide.with(this).load(path).into(icon);
            }
        });
        findViewById(R.id.pc_edit).setOnClickListener(view -> {
            if (taskId == null && path != null) {
                editor.launch(new Intent(this, EditPhotoActivity.class).putExtra("path", path));
            }
        });
        button.setOnClickListener(view -> act());
        findViewById(R.id.pc_new_task).setOnClickListener(view -> confirmNew());
        quota.setOnClickListener(view -> quota());
    }

    @Override
    protected void initData() {
        // A stored task overrides both the intent and the saved state, since it records the actual
        // source and tool.
        PhotoTask task = taskId == null ? null : TaskStore.get(taskId);
        if (task != null) {
            path = task.source;
            type = task.type;
            tool = task.tool;
        }
        // start() indexes ToolInfo.OPS with type, so an out-of-range value would throw there; the
        // page closes instead.
        if (path == null || tool == null || type < 0 || type >= ToolInfo.OPS.length) {
            Toaster.toast("照片信息已失效，请重新选择");
            finish();
            return;
        }
        titleLayout.setTitleText(tool);
        TextView help = findViewById(R.id.pc_tool_help);
        help.setText(ToolInfo.description(type));
        Glide.with(this).load(path).error(com.yc.basis.R.drawable.error_img).fitCenter().into(icon);
        if (task != null) {
            render(task);
        }
        quota();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-rendering right after observing picks up any change made while the page was stopped.
        ImageTaskManager.get().observe(listener);
        if (taskId != null) {
            render(TaskStore.get(taskId));
        }
        timer.post(tick);
    }

    @Override
    protected void onStop() {
        timer.removeCallbacks(tick);
        ImageTaskManager.get().unobserve(listener);
        calls.clear();
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("path", path);
        // A null task id is written on purpose so that restoring clears any task id from the
        // intent.
        outState.putString("taskId", taskId);
        outState.putInt("type", type);
        outState.putString("tool", tool);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void create(Bundle savedInstanceState) {
        restored = savedInstanceState;
    }

    @Override
    public void baseClick(View view) {
    }

    private void quota() {
        calls.add(HttpData.quota(new BaseHttpListener() {
            @Override
            public void success(Object data) {
                QuotaApi.QuotaResponse item = (QuotaApi.QuotaResponse) data;
                // With remaining 3 and limit 10 this reads 今日剩余 3 次 / 10 次 · 点此刷新; a limit of 0 or
                // less drops the limit part.
                quota.setText("今日剩余 " + item.getRemaining() + " 次" + (item.getLimit() > 0 ? " / " + item.getLimit() + " 次" : "") + " · 点此刷新");
            }

            @Override
            public void error(String error) {
                quota.setText("额度暂未获取 · 点击重试");
            }
        }));
    }

    private void render(PhotoTask task) {
        if (task == null || isFinishing() || isDestroyed()) return;
        // Reloads the preview only when the task's source differs from the current path.
        if (task.source != null && !task.source.equals(path)) {
            Glide.with(this).load(task.source).fitCenter().into(icon);
        }
        path = task.source;
        type = task.type;
        tool = task.tool;
        titleLayout.setTitleText(tool);
        boolean running = ImageTaskManager.get().running(task.id);
        button.setEnabled(!running);
        findViewById(R.id.pc_edit).setVisibility(View.GONE);
        stage.setText(task.status());
        message.setText(task.message == null ? "处理任务已保存，可以离开页面" : task.message);
        // The new-task option is offered only for an idle, unfinished task that was already
        // submitted, where a query may be preferable to reprocessing.
        findViewById(R.id.pc_new_task).setVisibility(!running && !task.finished() && task.submitted ? View.VISIBLE : View.GONE);
        // Labels are chosen in order: running, finished, SAVE_FAILED, then UNCERTAIN or submitted,
        // else retry; an idle, unfinished task in state UNCERTAIN gets 查询处理结果.
        button.setText(running ? task.status()
                : task.finished() ? "查看处理结果"
                : "SAVE_FAILED".equals(task.state) ? "重新保存结果"
                : "UNCERTAIN".equals(task.state) || task.submitted ? "查询处理结果"
                : "重试处理");
        if (task.finished() && !opening) {
            opening = true;
            startActivity(new Intent(this, ShareActivity.class).putExtra("taskId", task.id).putExtra("photo", task.gallery).putExtra("albumSaved", task.albumUri != null));
            finish();
        }
    }

    private void act() {
        if (taskId != null) {
            PhotoTask task = TaskStore.get(taskId);
            if (task != null) {
                // Resubmitting an unsubmitted task needs tool access; querying a submitted task
                // that was authenticated needs a login.
                if (!task.submitted && !canUseTool()) return;
                if (task.submitted && task.authenticated && !SPUtils.isLogin()) { new LoginDialog(this).myShow(); return; }
                // A false result from recover is reported as another task already being processed.
                if (!ImageTaskManager.get().recover(task)) {
                    Toaster.toast("已有任务处理中，请稍候");
                }
                render(task);
                return;
            }
        }
        start();
    }

    private boolean canUseTool() {
        // Tool index 5 needs neither login nor membership; every other tool needs both.
        if (type == 5) return true;
        if (!SPUtils.isLogin()) { new LoginDialog(this).myShow(); return false; }
        if (!SPUtils.isVip()) {
            Toaster.toast("此工具需开通会员后使用");
            startActivity(new Intent(this, VipActivity.class));
            return false;
        }
        return true;
    }

    private void start() {
        if (!canUseTool()) return;
        // Only one active task is allowed; the dialog opens a fresh page for the task that is
        // running instead of queueing this one.
        PhotoTask active = ImageTaskManager.get().active();
        if (active != null) {
            CommonDialog dialog = new CommonDialog(this);
            dialog.setTitle("已有照片正在处理");
            dialog.setDesc("请等待当前任务完成，再处理这张照片。您也可以先查看当前任务进度。");
            dialog.setOk("查看当前任务");
            dialog.setBaseDialogListener(new BaseDialogListener() {
                @Override
                public void ok(Object data) {
                    startActivity(new Intent(DealWithActivity.this, DealWithActivity.class)
                            .putExtra("taskId", active.id));
                }
            });
            dialog.myShow();
            return;
        }
        // If creation throws, taskId and the view stay as they were.
        try {
            PhotoTask task = ImageTaskManager.get().start(path, type, tool, ToolInfo.OPS[type]);
            taskId = task.id;
            render(task);
        } catch (Exception error) {
            Toaster.toast("无法创建任务，请检查手机可用空间");
        }
    }

    private void confirmNew() {
        CommonDialog dialog = new CommonDialog(this);
        dialog.setTitle("重新处理照片？");
        dialog.setDesc("建议先查询原任务。新处理会使用新的额度，原任务可能已经完成并计次。");
        dialog.setOk("确认重新处理");
        dialog.setBaseDialogListener(new BaseDialogListener() {
            @Override
            public void ok(Object data) {
                // start() always creates a new task and replaces taskId only once it exists, so an
                // early return keeps the original task on this page.
                start();
            }
        });
        dialog.myShow();
    }

    @Override
    public void onBackPressed() {
        // Leaving does not cancel the task; the toast only says it continues.
        if (taskId != null && ImageTaskManager.get().running(taskId)) {
            Toaster.toast("任务会继续处理，可在处理记录查看");
        }
        super.onBackPressed();
    }
}
