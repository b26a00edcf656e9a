/*
 * Keeps each task in its own folder under the app's image_jobs directory, holding the input image,
 * the result and a task.json record. Writes go through AtomicFile, so a crash leaves either the
 * old or the new file. The methods that touch the record or a folder listing are synchronized.
 * save stamps updatedAt and commits the record, and get and all read records back.
 */
package com.yc.photoclear.task;

import android.util.AtomicFile;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.yc.photoclear.MyApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** 维护真实图片任务的本地事务日志和结果暂存。 */
public final class TaskStore {
    private static final Gson JSON = new Gson();
    private static File root() {
        File root = new File(MyApp.context.getFilesDir(), "image_jobs");
        if (!root.isDirectory()) root.mkdirs();
        return root;
    }
    private static File folder(String id) {
        // Only names of exactly 36 lowercase hex digits or hyphens are accepted, so no ID can
        // point outside image_jobs.
        if (id == null || !id.matches("[a-f0-9-]{36}")) throw new IllegalArgumentException("Invalid task ID");
        return new File(root(), id);
    }
    public static File dir(String id) {
        File folder = folder(id); if (!folder.isDirectory()) folder.mkdirs(); return folder;
    }
    public static File input(PhotoTask task) {return new File(dir(task.id), "input.jpg");}
    public static File result(PhotoTask task) {return new File(dir(task.id), "result.data");}
    public static synchronized void save(PhotoTask task) throws IOException {
        task.updatedAt = System.currentTimeMillis();
        AtomicFile file = new AtomicFile(new File(dir(task.id), "task.json"));
        FileOutputStream out = null;
        try {
            out = file.startWrite();
            byte[] data = JSON.toJson(task).getBytes(StandardCharsets.UTF_8);
            out.write(data);
            file.finishWrite(out); out = null;
            // The committed file is read back and compared byte for byte, and a mismatch is
            // reported like any other write failure.
            if (!Arrays.equals(data, file.readFully()))
                throw new IOException("Task journal commit failed");
        } catch (Exception error) {
            if (out != null) file.failWrite(out);
            throw new IOException("无法保存处理记录，请检查手机空间", error);
        }
    }
    public static synchronized PhotoTask get(String id) {
        try (InputStream raw = new AtomicFile(new File(folder(id), "task.json")).openRead();
             Reader in = new InputStreamReader(raw, StandardCharsets.UTF_8)) {
            JsonObject json = JSON.fromJson(in, JsonObject.class);
            if (json == null) return null;
            PhotoTask task = JSON.fromJson(json, PhotoTask.class);
            // A record without a state becomes UNCERTAIN if it was submitted and FAILED if not, so
            // an interrupted job is never shown as still running.
            if (task != null && (!json.has("state") || json.get("state").isJsonNull()))
                task.state = task.submitted ? "UNCERTAIN" : "FAILED";
            // An unreadable record, or one whose ID differs from its folder name, gives null
            // instead of an exception.
            return task != null && id.equals(task.id) ? task : null;
        } catch (Exception ignored) {
            return null;
        }
    }
    public static synchronized List<PhotoTask> all() {
        List<PhotoTask> tasks = new ArrayList<>();
        File[] folders = root().listFiles();
        if (folders != null) for (File folder : folders)
            if (folder.isDirectory() && folder.getName().matches("[a-f0-9-]{36}")) {
                PhotoTask task = get(folder.getName());
                if (task != null) tasks.add(task);
            }
        // Newest first, so forGallery returns the most recently created task for a gallery.
        Collections.sort(tasks, (a, b) -> Long.compare(b.createdAt, a.createdAt));
        return tasks;
    }
    public static PhotoTask forGallery(String gallery) {
        for (PhotoTask task : all()) if (gallery.equals(task.gallery)) return task;
        return null;
    }
    public static synchronized void delete(PhotoTask task) {
        File folder = folder(task.id); File[] files = folder.listFiles(); if (files != null) for (File f : files) f.delete();
        folder.delete();
    }
    public static void writeAtomic(File file, InputStream in) throws IOException {
        AtomicFile atomic = new AtomicFile(file);
        FileOutputStream out = null;
        long length = 0;
        try {
            out = atomic.startWrite();
            byte[] buf = new byte[16 * 1024]; int n;
            while ((n = in.read(buf)) != -1) { out.write(buf, 0, n); length += n; }
            atomic.finishWrite(out); out = null;
            // A stream that ends at once gives length 0, and this counts as a failure, so an empty
            // result is never kept.
            if (!file.isFile() || file.length() != length || length == 0)
                throw new IOException("Image file commit failed");
        } catch (Exception error) {
            if (out != null) atomic.failWrite(out);
            throw new IOException("保存图片失败，请检查手机空间", error);
        }
    }
}
