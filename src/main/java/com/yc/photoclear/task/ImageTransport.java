/*
 * Sends one photo task to the image service and keeps the returned image in that task's folder.
 * submit uploads the input JPEG and its op, and recover fetches an earlier task's result by ID.
 * Both first build an ImageSession from the task's sign-in state, tag the request with it, and
 * pass a successful reply to saveResponse. Every failure is thrown as Outcome, whose uncertain
 * flag marks cases where the server may already hold a result, so the caller should query rather
 * than resubmit.
 */
package com.yc.photoclear.task;

import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.yc.basis.utils.SPUtils;
import com.yc.photoclear.MyApp;
import com.rallalio.mylibrary.net.RetrofitServiceManager;
import com.rallalio.mylibrary.net.intercepter.ImageSession;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;

import org.json.JSONObject;

/** 负责单个 photo_clear 请求的网络传输。 */
public class ImageTransport {
    private final OkHttpClient client;
    private final String host;
    /**
     * Called from the request body once the image bytes have been written and flushed to the
     * connection.
     */
    public interface Progress {
        void uploaded();
    }
    /**
     * A failure that carries a message for the user; error sets uncertain only for 401 and for
     * codes of 500 and above.
     */
    public static class Outcome extends IOException {
        public final boolean uncertain;
        public Outcome(String message, boolean uncertain) {
            super(message);
            this.uncertain = uncertain;
        }
    }

    public ImageTransport() {
        this(RetrofitServiceManager.getInstance().imageClient(), RetrofitServiceManager.baseUrl());
    }

    public ImageTransport(OkHttpClient client, String host) {
        this.client = client;
        // The trailing slash is stripped so that joining "/api/..." never gives a double slash:
        // "x/" becomes "x".
        this.host = host.replaceAll("/$", "");
    }

    /**
     * Anonymous tasks get an empty token. A signed-in task uses the current access token only if
     * it records no owner, or if the owner equals the current user ID and the two stored tokens
     * agree; otherwise this throws before any request exists.
     */
    private ImageSession session(PhotoTask task) throws Outcome {
        if (!task.authenticated) return new ImageSession("");
        String current = SPUtils.getUserId(), token = com.rallalio.mylibrary.util.SPUtils.getAccessToken(MyApp.context);
        if (task.ownerUserId == null || task.ownerUserId.equals(current) && current.equals(SPUtils.getUserId()) && token.equals(SPUtils.getToken()))
            return new ImageSession(token);
        throw new Outcome("账号状态已变化，请登录创建此任务的原账号后继续", true);
    }

    public void submit(PhotoTask task, Progress progress) throws IOException {
        ImageSession session = session(task);
        RequestBody image = RequestBody.create(MediaType.parse("image/jpeg"), TaskStore.input(task));
        // The wrapper reports progress after the whole image has been flushed, and one-shot stops
        // OkHttp from replaying the upload.
        RequestBody body = new RequestBody() {
            @Override public MediaType contentType() {return image.contentType();}
            @Override public long contentLength() {return TaskStore.input(task).length();}
            @Override public void writeTo(BufferedSink sink) throws IOException {
                image.writeTo(sink); sink.flush(); progress.uploaded();
            }
            @Override public boolean isOneShot() {return true;}
        };
        MultipartBody multipart = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("op", task.op).addFormDataPart("image", "image.jpg", body).build();
        Request request = new Request.Builder().url(host + "/api/image/process").tag(ImageSession.class, session)
                .header("X-Image-Anonymous", task.authenticated ? "0" : "1")
                .header("X-Image-Request-ID", task.id)
                .header("X-Image-Recovery-Key", task.recoveryKey)
                .post(multipart).build();
        try (Response response = client.newCall(request).execute()) {
            // This is read before the status check, so it is set even when the call then fails.
            task.recoverable = "1".equals(response.header("X-Image-Tasks-Version"));
            // 202 and 409 are reported as an unknown state, not a failure, and the result is left
            // to recover.
            if (response.code() == 202 || response.code() == 409)
                throw new Outcome("任务状态待确认，请稍后查询结果", true);
            if (!response.isSuccessful()) throw error(response, session);
            saveResponse(task, response);
        } catch (Outcome e) {
            throw e;
        } catch (IOException e) {
            // A timeout or dropped connection after the upload may follow finished server work, so
            // it is uncertain.
            throw new Outcome("网络连接中断或超时。服务端可能已完成处理，请先查询结果，避免重复使用额度。", true);
        }
    }

    /**
     * Queries by task.id without uploading again. A null recovery key is sent as an empty header,
     * and 403, 404, 405, 202 and 410 each get their own uncertain message before the generic error
     * path.
     */
    public void recover(PhotoTask task) throws IOException {
        ImageSession session = session(task);
        Request request = new Request.Builder().url(host + "/api/image/tasks/" + task.id)
                .tag(ImageSession.class, session)
                .header("X-Image-Anonymous", task.authenticated ? "0" : "1")
                .header("X-Image-Recovery-Key", task.recoveryKey == null ? "" : task.recoveryKey)
                .get().build();
        try (Response response = client.newCall(request).execute()) {
            if (response.code() == 403)
                throw new Outcome("云端找回仅限有效会员，请登录原任务所属的会员账号后查询。不会重新处理或扣次。", true);
            if (response.code() == 404 || response.code() == 405)
                throw new Outcome("暂未查询到结果，当前服务可能尚不支持任务找回。请稍后重查，勿连续重新处理。", true);
            if (response.code() == 202) throw new Outcome("云端仍在处理，请稍后再次查询", true);
            if (response.code() == 410)
                throw new Outcome("云端结果已过期，无法找回。本次处理可能已消耗额度。", true);
            if (!response.isSuccessful()) throw error(response, session);
            saveResponse(task, response);
        } catch (Outcome e) {
            throw e;
        } catch (IOException e) {
            throw new Outcome("查询失败，请检查网络后再查询，不会重新上传图片", true);
        }
    }

    private void saveResponse(PhotoTask task, Response response) throws IOException {
        if (response.body() == null) throw new Outcome("云端未返回有效结果，请查询任务状态", true);
        try (InputStream in = response.body().byteStream()) {
            TaskStore.writeAtomic(TaskStore.result(task), in);
        } catch (IOException e) {
            throw new Outcome("结果下载或暂存失败，请检查网络和手机空间后查询原任务，勿重复处理。", true);
        }
        // Only the bounds are decoded, which checks that the file is an image without loading its
        // pixels; an unreadable result is deleted so it cannot be taken for a real one.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(TaskStore.result(task).getAbsolutePath(), options);
        if (options.outWidth < 1 || options.outHeight < 1) {
            TaskStore.result(task).delete();
            throw new Outcome("返回的图片无法读取，请查询任务结果", true);
        }
        task.width = options.outWidth; task.height = options.outHeight;
    }

    private Outcome error(Response response, ImageSession session) {
        if (response.code() == 401) {
            // The sign-out runs on the main thread, and only if the request used a non-empty token
            // that still equals the current one, so a newer login stays.
            new Handler(Looper.getMainLooper()).post(() -> {
                String current = com.rallalio.mylibrary.util.SPUtils.getAccessToken(MyApp.context);
                if (!session.token.isEmpty() && session.token.equals(current)) SPUtils.loginOut();
            });
            return new Outcome("登录已过期，请重新登录后查询原任务，不要重新处理", true);
        }
        String message = "服务暂时不可用，请稍后重试";
        try {
            if (response.body() != null)
                message = new JSONObject(response.body().string()).optString("error", message);
        } catch (Exception ignored) {}
        // Other errors take the JSON body's "error" field when it parses; a 503 is uncertain, a
        // 400 is not.
        return new Outcome(message, response.code() >= 500);
    }

}
