/*
 * Runs photo-processing tasks one at a time on a single background thread, saving every state
 * change through TaskStore and then notifying main-thread listeners. A single task goes from start
 * or recover into execute, which makes a private copy of the photo, checks quota, submits through
 * ImageTransport and then runs finishSave to store the result in the gallery and the phone album.
 * A batch of one to nine photos first copies every input, then submits them in order, re-checking
 * the gate and owner before each one. The fields active, activeBatch and reserved are set
 * together, so isBusy and running turn away overlapping work until the current run ends.
 */
package com.yc.photoclear.task;

import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.yc.basis.utils.File10Util;
import com.yc.basis.utils.SPUtils;
import com.yc.photoclear.MyApp;
import com.yc.photoclear.http.QuotaApi;
import com.yc.photoclear.util.ImageUtils;
import com.yc.photoclear.util.SaveUtils;
import com.rallalio.mylibrary.net.RetrofitServiceManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit2.HttpException;

/** 单任务图片处理协调器。 */
public final class ImageTaskManager {
    /**
     * Called on the main thread with a copy freshly reloaded from TaskStore, not with the worker's
     * own object.
     */
    public interface Listener { void changed(PhotoTask task); }
    /**
     * Runs on the worker before submitted is set, so a failure here leaves the task FAILED, not
     * UNCERTAIN.
     */
    interface QuotaCheck { void check() throws Exception; }
    interface BatchGate { void check() throws IOException; }
    private static ImageTaskManager instance;
    /**
     * Lazily creates one shared instance through the recovering constructor; synchronized so that
     * two first calls at the same time still build only one.
     */
    public static synchronized ImageTaskManager get() { if (instance == null) instance = new ImageTaskManager(); return instance; }

    private final ImageTransport transport;
    private final QuotaCheck quotaCheck;
    private final BatchGate batchGate;
    /**
     * A single thread runs every execute, batch and export body, so at most one of them runs at
     * any time.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Set<Listener> listeners = new CopyOnWriteArraySet<>();
    /**
     * Ids of batch or export photos that are claimed but not yet handled, so running() reports
     * them while a different photo is active.
     */
    private final Set<String> reserved = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Written on the worker and read by callers, hence volatile; holds the id of the photo being
     * handled now.
     */
    private volatile String active;
    private volatile String activeBatch;
    /**
     * Checked only between photos, so a photo already inside execute still runs to its end.
     */
    private volatile boolean pauseBatch;
    private volatile boolean exportingBatch;
    /**
     * The default quota check blocks on the Retrofit call on the worker thread and fails when
     * remaining is zero or less.
     */
    private ImageTaskManager() { this(new ImageTransport(), () -> {
        QuotaApi.QuotaResponse quota = RetrofitServiceManager.getInstance().create(QuotaApi.class).check().blockingFirst();
        if (quota.getRemaining() <= 0) throw new IOException("今日额度已用完，请明天再试");
    }, true); }

    ImageTaskManager(ImageTransport transport, QuotaCheck quotaCheck, boolean recover) {
        // Default batch gate: it passes only for a logged-in VIP user.
        this(transport, quotaCheck, recover, () -> { if (!SPUtils.isLogin() || !SPUtils.isVip()) throw new IOException("批量处理需登录有效会员账号"); });
    }

    ImageTaskManager(ImageTransport transport, QuotaCheck quotaCheck, boolean recover, BatchGate batchGate) {
        this.transport = transport; this.quotaCheck = quotaCheck; this.batchGate = batchGate;
        // With recover false, stored tasks are left untouched, so the constructor does no
        // TaskStore work.
        if (!recover) return;
        for (PhotoTask task : TaskStore.all()) {
            // Interrupted tasks are reclassified in priority order: a kept result gives
            // SAVE_FAILED, then submitted gives UNCERTAIN, then batch membership gives PAUSED,
            // otherwise FAILED. For example, a submitted batch photo with no result becomes
            // UNCERTAIN, which resumeBatch skips, so it is not uploaded twice.
            if (task.busy() || "QUEUED".equals(task.state)) {
                task.state = TaskStore.result(task).length() > 0 ? "SAVE_FAILED"
                        : task.submitted ? "UNCERTAIN" : task.batchId != null ? "PAUSED" : "FAILED";
                task.message = "SAVE_FAILED".equals(task.state)
                        ? "本机结果已保留，可重新保存，无需重新处理"
                        : task.submitted ? "应用曾被系统关闭。请先找回结果，避免重复消耗额度。"
                        : task.batchId != null ? "队列已暂停，请确认后继续未提交的照片"
                        : "准备过程被中断，请重新选择照片";
                // A failed save is ignored so one bad record does not stop construction; that task
                // keeps its old stored state.
                try { TaskStore.save(task); } catch (IOException ignored) {}
            }
        }
    }
    public void observe(Listener listener) { listeners.add(listener); }
    public void unobserve(Listener listener) { listeners.remove(listener); }
    public boolean running(String id) { return id != null && (id.equals(active) || reserved.contains(id)); }
    public PhotoTask active() { return active == null ? null : TaskStore.get(active); }
    /**
     * Saves first, so a failed save throws before any listener hears about it; listeners then get
     * the stored copy, reloaded on the main thread.
     */
    private void publish(PhotoTask task) throws IOException {
        TaskStore.save(task);
        main.post(() -> { PhotoTask latest = TaskStore.get(task.id); if (latest != null) for (Listener listener : listeners) listener.changed(latest); });
    }

    public synchronized PhotoTask start(String source, int type, String tool, String op) throws IOException {
        // When busy, the running task is returned instead of a second one being started; a batch
        // that is winding down has no active task, so an error is thrown instead.
        if (isBusy()) { PhotoTask running = active(); if (running == null) throw new IOException("批量任务正在收尾，请稍候"); return running; }
        PhotoTask task = new PhotoTask();
        task.id = UUID.randomUUID().toString();
        // Thirty-two random bytes become a 64-character lowercase hex key; a byte of -1 masked
        // with 0xff gives 255, which becomes "ff".
        byte[] secret = new byte[32]; new SecureRandom().nextBytes(secret);
        StringBuilder key = new StringBuilder(); for (byte b : secret) key.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        task.recoveryKey = key.toString(); task.authenticated = SPUtils.isLogin();
        task.ownerUserId = task.authenticated ? SPUtils.getUserId() : null;
        task.source = source; task.type = type; task.tool = tool; task.op = op; TaskStore.save(task);
        // Set before queueing so that isBusy is already true when start returns.
        active = task.id;
        worker.execute(() -> execute(task, false));
        return task;
    }

    public synchronized boolean recover(PhotoTask task) {
        if (isBusy() || task == null) return false;
        PhotoTask saved = TaskStore.get(task.id); if (saved == null) return false;
        active = saved.id;
        // Submitted tasks go through transport.recover and are never uploaded again; unsubmitted
        // ones rerun the full path.
        worker.execute(() -> execute(saved, saved.submitted));
        return true;
    }

    private void execute(PhotoTask task, boolean recover) {
        try {
            // A result file that already exists goes straight to saving, so a downloaded result
            // never triggers more network calls.
            if (TaskStore.result(task).length() > 0) { finishSave(task); return; }
            if (recover) {
                task.state = "PROCESSING"; task.message = "正在查询原任务，不会重新上传"; publish(task);
                transport.recover(task);
            } else {
                // 提交云端前先校验额度，通过后再置位已提交标记。
                task.state = "PREPARING"; publish(task); prepare(task);
                // The gate and owner are checked both before and after quotaCheck, so an account
                // change while the quota call blocks is still caught before submitted is set.
                if (task.batchId != null) { batchGate.check(); if (!Objects.equals(task.ownerUserId, SPUtils.getUserId())) throw new IOException("账号已切换，请登录创建此批任务的会员账号后继续"); }
                quotaCheck.check();
                if (task.batchId != null) { batchGate.check(); if (!Objects.equals(task.ownerUserId, SPUtils.getUserId())) throw new IOException("账号已切换，照片尚未上传，请登录原账号后继续"); }
                // submitted is saved before the upload starts, so a crash during submit recovers
                // as UNCERTAIN instead of uploading again.
                task.submitted = true; task.state = "UPLOADING"; publish(task);
                // The callback cannot throw checked exceptions, so a save failure is wrapped and
                // lands in the catch below.
                transport.submit(task, () -> { task.state = "PROCESSING"; task.message = "图片已上传，正在等待云端结果"; try { publish(task); } catch (IOException e) { throw new RuntimeException(e); } });
            }
            finishSave(task);
        } catch (Exception e) {
            task.state = TaskStore.result(task).length() > 0 ? "SAVE_FAILED"
                    : task.submitted ? "UNCERTAIN" : "FAILED";
            // A transport Outcome that is not uncertain forces FAILED even after submission,
            // overriding UNCERTAIN.
            if (e instanceof ImageTransport.Outcome && !((ImageTransport.Outcome) e).uncertain) task.state = "FAILED";
            task.message = message(e); try { publish(task); } catch (IOException ignored) {}
        } finally {
            // During a batch, active stays set; runBatch assigns it for each photo and endBatch
            // clears it.
            if (activeBatch == null) active = null;
            // One more main-thread notification after every run, success or failure, using the
            // stored copy.
            main.post(() -> { PhotoTask latest = TaskStore.get(task.id); if (latest != null) for (Listener listener : listeners) listener.changed(latest); });
        }
    }

    /** 将原图持久放入应用内部私有目录。 */
    private void prepare(PhotoTask task) throws IOException {
        File input = TaskStore.input(task);
        // The copy is skipped only when the source already is the non-empty private input file, so
        // preparing again after the batch copy phase does nothing.
        if (!input.getAbsolutePath().equals(task.source) || input.length() == 0L) {
            byte[] picture = ImageUtils.readScaledJpeg(task.source);
            if (picture == null) throw new IOException("照片读取失败，请重新选择");
            TaskStore.writeAtomic(input, new ByteArrayInputStream(picture));
        }
        File legacy = new File(task.source);
        // Only a source inside the app's photo_drafts folder is deleted after copying; other
        // sources are kept.
        if (legacy.getParentFile() != null && legacy.getParentFile().equals(new File(MyApp.context.getFilesDir(), "photo_drafts"))) legacy.delete();
        // Later runs and recovery read the private copy instead of the original path.
        task.source = input.getAbsolutePath();
        publish(task);
    }
    public boolean isBusy() { return active != null || activeBatch != null; }
    public boolean batchRunning(String id) { return id != null && id.equals(activeBatch); }
    public boolean exportingBatch() { return exportingBatch; }
    public void pauseBatch() { pauseBatch = true; }
    /**
     * Scans every stored task, keeps those of the batch sorted by batchIndex; a null id gives an
     * empty list.
     */
    public static List<PhotoTask> batch(String id) { List<PhotoTask> out = new ArrayList<>(); if (id != null) for (PhotoTask task : TaskStore.all()) if (id.equals(task.batchId)) out.add(task); Collections.sort(out, (a, b) -> Integer.compare(a.batchIndex, b.batchIndex)); return out; }

    /** 按选中顺序保存批任务并依次处理。 */
    public synchronized String startBatch(List<String> sources, int type, String tool, String op) throws IOException {
        if (isBusy()) throw new IOException("已有任务处理中，请稍后再创建批量任务");
        batchGate.check();
        // The size is checked before duplicates are removed, so ten entries holding nine distinct
        // paths are still rejected.
        if (sources == null || sources.isEmpty() || sources.size() > 9) throw new IOException("请一次选择 1 至 9 张照片");
        // Duplicate paths are dropped while keeping the order of first selection; batchIndex
        // follows this order.
        List<String> ordered = new ArrayList<>(new LinkedHashSet<>(sources));
        String batchId = UUID.randomUUID().toString();
        List<PhotoTask> tasks = new ArrayList<>();
        try {
            for (String source : ordered) {
                if (source == null || source.isEmpty()) throw new IOException("照片信息无效");
                PhotoTask task = new PhotoTask();
                task.id = UUID.randomUUID().toString();
                byte[] secret = new byte[32]; new SecureRandom().nextBytes(secret);
                StringBuilder key = new StringBuilder(); for (byte b : secret) key.append(String.format(Locale.ROOT, "%02x", b & 0xff));
                // Marked authenticated because batchGate has just passed.
                task.recoveryKey = key.toString(); task.authenticated = true;
                task.ownerUserId = SPUtils.getUserId();
                task.batchId = batchId; task.batchIndex = tasks.size(); task.type = type; task.tool = tool; task.op = op;
                task.source = source; task.state = "QUEUED"; task.message = "等待依次处理"; tasks.add(task);
                TaskStore.save(task);
            }
        } catch (Exception e) {
            // 任一张保存失败时删除整个批次已保存的任务。
            for (PhotoTask task : tasks) TaskStore.delete(task);
            throw new IOException("创建批量任务失败，请检查手机空间", e);
        }
        runBatch(batchId, tasks); return batchId;
    }

    /** 继续一个已取消/暂停的批次；只接管尚未提交云端的照片，不影响已完成结果。 */
    public synchronized boolean resumeBatch(String batchId) throws IOException {
        if (isBusy()) return false;
        batchGate.check();
        List<PhotoTask> tasks = new ArrayList<>();
        // Only unsubmitted PAUSED or QUEUED photos are taken over; finished or uncertain ones are
        // left alone.
        for (PhotoTask task : batch(batchId)) if (!task.submitted && ("PAUSED".equals(task.state) || "QUEUED".equals(task.state))) tasks.add(task);
        if (tasks.isEmpty()) return false;
        // If any selected photo belongs to another user, nothing is resumed.
        for (PhotoTask task : tasks) if (!Objects.equals(task.ownerUserId, SPUtils.getUserId())) throw new IOException("请登录创建此批任务的会员账号后继续");
        runBatch(batchId, tasks); return true;
    }

    private void runBatch(String batchId, List<PhotoTask> tasks) {
        // Busy markers are set before queueing, and an old pause request is cleared so it cannot
        // stop the new run.
        activeBatch = batchId; pauseBatch = false; exportingBatch = false; active = tasks.get(0).id;
        for (PhotoTask task : tasks) reserved.add(task.id);
        worker.execute(() -> {
            // Status written to the photos still queued when the run stops early.
            String reason = "等待确认继续，不会自动上传";
            try {
                // 先连续私有化全部照片，再逐张提交。
                for (PhotoTask task : tasks) {
                    if (pauseBatch) break;
                    PhotoTask latest = TaskStore.get(task.id); if (latest == null) continue;
                    // A photo whose copy fails becomes FAILED and is released from reserved; the
                    // submit loop skips it.
                    try { latest.state = "QUEUED"; latest.message = "正在准备本机副本"; publish(latest); prepare(latest); }
                    catch (Exception e) { latest.state = "FAILED"; latest.message = message(e); publishQuietly(latest); reserved.remove(latest.id); }
                }
                for (PhotoTask task : tasks) {
                    PhotoTask current = TaskStore.get(task.id); if (current == null || "FAILED".equals(current.state)) continue;
                    // Returning here still runs the finally block, which pauses the rest.
                    if (pauseBatch) return;
                    // 每一张正式提交前独立校验当前登录态和账号。
                    try { batchGate.check(); if (!Objects.equals(current.ownerUserId, SPUtils.getUserId())) throw new IOException("账号已切换，请登录原会员账号后继续"); }
                    catch (IOException e) { reason = e.getMessage(); current.message = reason; publishQuietly(current); return; }
                    active = current.id; execute(current, false); reserved.remove(current.id);
                    PhotoTask latest = TaskStore.get(current.id);
                    // A photo that ends neither submitted nor finished stops the queue, and its
                    // message becomes the pause reason; UNCERTAIN photos do not stop it.
                    if (latest != null && (!latest.submitted && !latest.finished())) { reason = "后续照片已暂停：" + latest.message; return; }
                }
            } finally {
                // Every photo left QUEUED and unsubmitted becomes PAUSED, so resumeBatch can
                // continue it later.
                for (PhotoTask task : tasks) {
                    PhotoTask latest = TaskStore.get(task.id);
                    if (latest != null && !latest.submitted && "QUEUED".equals(latest.state)) { latest.state = "PAUSED"; latest.message = reason; publishQuietly(latest); }
                }
                endBatch(tasks);
            }
        });
    }
    private void publishQuietly(PhotoTask task) { try { publish(task); } catch (IOException ignored) {} }
    private void endBatch(List<PhotoTask> tasks) {
        // All busy markers are cleared under the same lock as the start methods, so their isBusy
        // check never sees half-cleared state.
        synchronized (this) { reserved.clear(); active = null; activeBatch = null; exportingBatch = false; }
        main.post(() -> { for (PhotoTask task : tasks) { PhotoTask latest = TaskStore.get(task.id); if (latest != null) for (Listener listener : listeners) listener.changed(latest); } });
    }
    /** 把批次中已完成的结果重新保存到手机相册。 */
    public synchronized boolean exportBatch(String batchId) {
        if (isBusy()) return false;
        List<PhotoTask> targets = new ArrayList<>();
        // Only finished photos whose gallery file still exists are exported again.
        for (PhotoTask task : batch(batchId)) if (task.finished() && task.gallery != null && new File(task.gallery).isFile()) targets.add(task);
        if (targets.isEmpty()) return false;
        // exportingBatch lets callers tell an export run apart from processing while the same busy
        // markers are held.
        activeBatch = batchId; exportingBatch = true; active = targets.get(0).id;
        for (PhotoTask task : targets) reserved.add(task.id);
        worker.execute(() -> {
            // Each photo updates its own album result and message; endBatch runs even if an export
            // throws partway through.
            try { for (PhotoTask task : targets) { PhotoTask latest = TaskStore.get(task.id); if (latest == null) continue; latest.albumUri = SaveUtils.exportAlbum(new File(latest.gallery), latest.albumUri); latest.message = latest.albumUri == null ? "相册保存失败，可单独重试" : "已保存至图库和手机相册"; publishQuietly(latest); } }
            finally { endBatch(targets); }
        });
        return true;
    }
    private void finishSave(PhotoTask task) throws IOException {
        // 图库文件和相册登记均可重复执行。
        task.state = "SAVING"; task.message = "结果已返回，正在保存"; publish(task);
        File tempFile = TaskStore.result(task);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Reads only the image header; a result that cannot be decoded is deleted and fails, so
        // the next execute does not go straight to saving it.
        BitmapFactory.decodeFile(tempFile.getAbsolutePath(), bounds);
        if (bounds.outWidth < 1 || bounds.outHeight < 1) { tempFile.delete(); throw new IOException("暂存结果损坏，请查询云端结果"); }
        task.width = bounds.outWidth; task.height = bounds.outHeight;
        // The suffix comes from the decoded MIME type; any other type falls back to .jpg.
        String suffix = "image/png".equals(bounds.outMimeType) ? ".png" : "image/webp".equals(bounds.outMimeType) ? ".webp" : ".jpg";
        File destination = new File(File10Util.getBasePath("image"), "photo_" + task.id + suffix);
        // The name depends only on the task id, so retries hit the same file; the copy is skipped
        // when a file of the same length already exists.
        if (!destination.isFile() || destination.length() != tempFile.length()) {
            try (InputStream input = new FileInputStream(tempFile)) { TaskStore.writeAtomic(destination, input); }
        }
        // The gallery path is saved before the album export, so an album failure still leaves the
        // gallery copy recorded, and the catch in execute marks it SAVE_FAILED.
        task.gallery = destination.getAbsolutePath(); publish(task);
        task.albumUri = SaveUtils.exportAlbum(destination, task.albumUri);
        task.state = "COMPLETE"; task.message = task.albumUri == null ? "已保存在我的图库，可重试保存到相册" : "已保存至图库和手机相册"; publish(task);
    }
    public synchronized boolean export(PhotoTask draft) {
        // Needs an existing gallery file path; the task's state is not changed, only albumUri and
        // message.
        if (isBusy() || draft == null) return false;
        PhotoTask task = TaskStore.get(draft.id); if (task == null || task.gallery == null) return false;
        active = task.id;
        worker.execute(() -> {
            try {
                task.albumUri = SaveUtils.exportAlbum(new File(task.gallery), task.albumUri);
                task.message = task.albumUri == null ? "相册保存失败，请检查权限和可用空间后重试" : "已保存至图库和手机相册"; publish(task);
            } catch (Exception e) { task.message = "相册保存失败，请检查权限和可用空间后重试"; publishQuietly(task); } finally { active = null; main.post(() -> { PhotoTask latest = TaskStore.get(task.id); if (latest != null) for (Listener listener : listeners) listener.changed(latest); }); }
        });
        return true;
    }
    /**
     * Stops accepting new work; tasks already queued still run, and later calls to execute are
     * rejected by the executor.
     */
    void shutdown() { worker.shutdown(); }
    private String message(Exception e) {
        // Walks to the root cause to recognize HTTP and network errors, but falls back to the
        // outer exception's own message.
        Throwable cause = e; while (cause.getCause() != null) cause = cause.getCause();
        if (cause instanceof HttpException) {
            if (((HttpException) cause).code() == 429) return "今日额度已用完，请明天再试";
            // A 401 also logs the user out, posted to the main thread.
            if (((HttpException) cause).code() == 401) { main.post(SPUtils::loginOut); return "登录已过期，请重新登录后再使用"; }
            return "额度查询失败，请检查网络后重试";
        }
        if (cause instanceof SocketTimeoutException || cause instanceof UnknownHostException) return "网络不可用，请检查网络后重试";
        return e.getMessage() == null ? "暂时无法完成操作，请稍后重试" : e.getMessage();
    }
}
