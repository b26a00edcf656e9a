/*
 * Network layer for two jobs: checking free quota and running remote image processing. Every
 * request goes through setSubscribe, which runs it on the IO scheduler, delivers the result to a
 * BaseObserver on the main thread, and returns a Disposable for cancelling. quota and isOk call
 * the same check endpoint but handle errors differently: quota turns a 429 into zero remaining,
 * and isOk turns failure reasons into readable text. process reads a scaled JPEG, uploads it,
 * decodes the returned image and saves it, and each step reports failure to the listener as a
 * user-facing message.
 */
package com.yc.photoclear.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.yc.basis.http.BaseHttpListener;
import com.yc.photoclear.util.ImageUtils;
import com.yc.photoclear.util.SaveUtils;
import com.rallalio.mylibrary.net.RetrofitServiceManager;
import com.rallalio.mylibrary.net.exception.ApiException;
import com.rallalio.mylibrary.net.exception.ExceptionReason;
import com.rallalio.mylibrary.net.observer.BaseObserver;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.HttpException;

/**
 * 图片处理与额度查询的网络层。
 */
public class HttpData {

    /**
     * Both API proxies are created once, when the class loads, from the shared
     * RetrofitServiceManager. That manager must be configured before HttpData is first used.
     */
    private static final QuotaApi api = RetrofitServiceManager.getInstance().create(QuotaApi.class);
    private static final ImageApi imageApi = RetrofitServiceManager.getInstance().create(ImageApi.class);

    /** 通用订阅：IO 线程执行请求、主线程交付结果，返回 Disposable 供调用方取消请求。 */
    private static <T> Disposable setSubscribe(Observable<T> observable, BaseObserver<T> observer) {
        CompositeDisposable disposable = new CompositeDisposable();
        // doOnSubscribe sits above subscribeOn, so the add runs on the IO thread, possibly after
        // this method has returned. If the caller disposes first, CompositeDisposable disposes the
        // late-added item at once, so early cancellation still stops the request.
        observable
                .doOnSubscribe(disposable::add)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
        return disposable;
    }

    /**
     * 查询免费额度。429 会被转换为 remaining=0，其他 HTTP 错误走 onFail。
     */
    public static Disposable quota(BaseHttpListener listener) {
        return setSubscribe(api.checkRaw().map(response -> {
            // The 429 check comes before isSuccessful, which would otherwise throw it as an
            // HttpException. The constructed response carries only remaining=0, so limit and used
            // read as 0.
            if (response.code() == 429) {
                return new QuotaApi.QuotaResponse(0);
            }
            if (!response.isSuccessful()) {
                throw new HttpException(response);
            }
            // A 2xx response with no body becomes an error, because an RxJava map may not return
            // null.
            if (response.body() == null) {
                throw new IOException("额度信息为空");
            }
            return response.body();
        }), new BaseObserver<QuotaApi.QuotaResponse>() {
            @Override
            public void onSuccess(QuotaApi.QuotaResponse data) {
                listener.success(data);
            }

            @Override
            public void onFail(String message) {
                listener.error(message);
            }

            // Left empty, so the only reporting path here is the listener.
            @Override
            protected void toast(String message) {
            }
        });
    }

    /**
     * 查询剩余额度，网络异常转换为可读提示。
     */
    public static Disposable isOk(BaseHttpListener listener) {
        // Uses the plain check endpoint, so a 429 gets no special mapping. Unlike quota,
        // onException is overridden to turn failure reasons into text through toMessage.
        return setSubscribe(api.check(), new BaseObserver<QuotaApi.QuotaResponse>() {
            @Override
            public void onSuccess(QuotaApi.QuotaResponse data) {
                listener.success(data);
            }

            @Override
            public void onFail(String message) {
                listener.error(message);
            }

            @Override
            public void onException(ExceptionReason reason) {
                listener.error(toMessage(reason));
            }

            @Override
            protected void toast(String message) {
            }
        });
    }

    /**
     * 读取并缩放本地图片，上传后端处理，再把返回的图片保存到本地。
     */
    public static Disposable process(String op, String localImagePath, BaseHttpListener listener) {
        // The file read runs inside fromCallable, so subscribeOn(io) also keeps decoding and
        // scaling off the main thread.
        return setSubscribe(
                Observable.fromCallable(() -> {
                    // 读取失败包装成 ApiException 交给调用页做业务提示。
                    byte[] scaled = ImageUtils.readScaledJpeg(localImagePath);
                    if (scaled == null) {
                        throw new ApiException(0, "图片读取失败，请选择有效的照片");
                    }
                    return scaled;
                }).flatMap(scaled -> imageApi.process(
                        RequestBody.create(MediaType.parse("text/plain"), op),
                        MultipartBody.Part.createFormData("image", "image.jpg",
                                RequestBody.create(MediaType.parse("image/jpeg"), scaled)))
                ).map(HttpData::toBitmap)
                        .map(bitmap -> {
                            try {
                                // The Result returned here is the value passed to
                                // listener.success.
                                return SaveUtils.saveBitmap(bitmap);
                            } catch (IOException | RuntimeException e) {
                                // 远端处理本身已成功；保存错误必须可见，并提醒可能已计入额度。
                                throw new ApiException(0, "处理已完成，但保存失败，请检查手机可用空间。本次处理可能已计入今日额度");
                            } finally {
                                // 无论保存成功与否都释放处理后的大图。
                                bitmap.recycle();
                            }
                        }),
                new BaseObserver<SaveUtils.Result>() {
                    @Override
                    public void onSuccess(SaveUtils.Result data) {
                        listener.success(data);
                    }

                    @Override
                    public void onFail(String message) {
                        listener.error(message);
                    }

                    @Override
                    public void onException(ExceptionReason reason) {
                        listener.error(toMessage(reason));
                    }

                    @Override
                    protected void toast(String message) {
                    }
                });
    }

    /**
     * 将返回的图片字节解码为 Bitmap；解码结果由调用链负责 recycle。
     */
    private static Bitmap toBitmap(ResponseBody body) throws IOException {
        Bitmap bitmap = null;
        try {
            // body.bytes() loads the whole response into memory, and decodeByteArray then
            // allocates a second, full-size pixel buffer. Either step can raise the
            // OutOfMemoryError caught below.
            byte[] bytes = body.bytes();
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            // decodeByteArray 对非法数据返回 null 而不抛异常。
            if (bitmap == null) {
                throw new ApiException(0, "返回的图片无法读取，请稍后重试");
            }
            return bitmap;
        } catch (OutOfMemoryError e) {
            throw new ApiException(0, "处理结果过大，当前手机内存不足，请选择较小的照片");
        } finally {
            // Closing in finally releases the response whether decoding succeeded, returned null,
            // or ran out of memory.
            body.close();
        }
    }


    // 把网络层归一化后的失败原因转换为页面可读的提示。
    private static String toMessage(ExceptionReason reason) {
        // Only three reasons get specific text. Every other ExceptionReason value falls through to
        // the generic retry message.
        switch (reason) {
            case SERVICE_UNAVAILABLE:
                return "服务暂时不可用，请稍后再试";
            case CONNECT_ERROR:
                return "连接失败，请检查网络";
            case CONNECT_TIMEOUT:
                return "连接超时，请重试";
            default:
                return "网络异常，请重试";
        }
    }
}
