/*
 * An abstract RxJava Observer that passes each emitted value to onSuccess and turns any error into
 * a message, which it shows with toast and then passes to onFail before calling onFinish. An HTTP
 * 401 first runs token-expiry handling. Other HTTP errors use the server's "error" field when one
 * is present, and otherwise map the status code to an ExceptionReason. Network, timeout, parse and
 * ApiException failures map to reasons whose text comes from messageOf. A static handler shared by
 * all instances can replace the default expiry behaviour, which clears the stored user.
 */
package com.rallalio.mylibrary.net.observer;

import android.content.Context;
import android.net.ParseException;
import android.text.TextUtils;

import com.google.gson.JsonParseException;
import com.rallalio.mylibrary.MyLibraryApp;
import com.rallalio.mylibrary.net.exception.ApiException;
import com.rallalio.mylibrary.net.exception.ExceptionReason;
import com.rallalio.mylibrary.util.SPUtils;
import com.rallalio.mylibrary.util.ToastUtils;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.HttpException;

/**
 * Observer基类：统一处理网络请求的结果和错误
 */
public abstract class BaseObserver<T> implements Observer<T> {

    public static final String TOKEN_EXPIRED_MESSAGE = "登录已失效，请重新登录";

    public interface TokenExpiredHandler {
        void onTokenExpired();
    }

    /**
     * Static, so one registration applies to every observer; volatile, so a handler set on one
     * thread is seen by observers running on another.
     */
    private static volatile TokenExpiredHandler tokenExpiredHandler;

    public static void setTokenExpiredHandler(TokenExpiredHandler handler) {
        tokenExpiredHandler = handler;
    }

    protected void toast(String msg) {
        ToastUtils.show(msg);
    }

    /**
     * 请求成功
     *
     * @param bean 服务器返回的数据
     */
    public abstract void onSuccess(T bean);

    /**
     * 请求失败
     *
     * @param msg 错误信息
     */
    public abstract void onFail(String msg);

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onNext(T t) {
        onSuccess(t);
    }

    @Override
    public void onError(Throwable e) {
        // The finally block makes onFinish run after the error is dispatched, even if toast or
        // onFail throws.
        try {
            dispatchError(e);
        } finally {
            onFinish();
        }
    }

    /**
     * 统一处理错误。401（token 失效）→ 全局 handler + toast + onFail；其它 HTTP 错误 → 使用服务端
     * error body 的 "error" 字段作为提示（若有）；网络层异常走对应分类。
     */
    private void dispatchError(Throwable e) {
        if (e instanceof HttpException) {
            HttpException httpE = (HttpException) e;
            if (httpE.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // Expiry handling runs before the body is read, so it happens whether or not the
                // server sent a message.
                tokenIsExpired();
                String msg = extractError(httpE);
                if (TextUtils.isEmpty(msg)) {
                    msg = TOKEN_EXPIRED_MESSAGE;
                }
                toast(msg);
                onFail(msg);
                return;
            }
            // Each path calls extractError at most once, since an OkHttp error body can only be
            // read once.
            String msg = extractError(httpE);
            if (!TextUtils.isEmpty(msg)) {
                toast(msg);
                onFail(msg);
                return;
            }
            // For example, a 503 with no "error" field becomes SERVICE_UNAVAILABLE, while a 404
            // with no field becomes BAD_NETWORK.
            if (httpE.code() == HttpURLConnection.HTTP_BAD_GATEWAY || httpE.code() == HttpURLConnection.HTTP_UNAVAILABLE
                    || httpE.code() == HttpURLConnection.HTTP_GATEWAY_TIMEOUT) {
                onException(ExceptionReason.SERVICE_UNAVAILABLE);
            } else {
                onException(ExceptionReason.BAD_NETWORK);
            }
        } else if (e instanceof ConnectException || e instanceof UnknownHostException) {
            onException(ExceptionReason.CONNECT_ERROR);
        } else if (e instanceof InterruptedIOException) {
            // SocketTimeoutException is a subclass of InterruptedIOException, so read and connect
            // timeouts both end up here.
            onException(ExceptionReason.CONNECT_TIMEOUT);
        } else if (e instanceof JsonParseException || e instanceof JSONException || e instanceof ParseException) {
            onException(ExceptionReason.PARSE_ERROR);
        } else if (e instanceof ApiException) {
            // An ApiException with an empty or null message falls back to the unknown-error text.
            if (!TextUtils.isEmpty(e.getMessage())) {
                toast(e.getMessage());
                onFail(e.getMessage());
            } else {
                onException(ExceptionReason.UNKNOWN_ERROR);
            }
        } else {
            onException(ExceptionReason.UNKNOWN_ERROR);
        }
    }

    /**
     * 从 HttpException 的错误响应体取 "error" 字段；取不到返回 null。
     */
    private String extractError(HttpException httpException) {
        try {
            // A missing response, a missing error body, a body that is not JSON, or a missing key
            // all produce null.
            if (httpException.response() == null || httpException.response().errorBody() == null) {
                return null;
            }
            String body = httpException.response().errorBody().string();
            JSONObject json = new JSONObject(body);
            return json.optString("error", null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Public, so subclasses and callers can report a reason directly; the text comes from
     * messageOf and goes through the same toast-then-onFail path.
     */
    public void onException(ExceptionReason reason) {
        String msg = messageOf(reason);
        toast(msg);
        onFail(msg);
    }

    private static String messageOf(ExceptionReason reason) {
        switch (reason) {
            case CONNECT_ERROR:
                return "链接失败,请检查网络";
            case CONNECT_TIMEOUT:
                return "连接超时";
            case BAD_NETWORK:
                return "HTTP错误";
            case SERVICE_UNAVAILABLE:
                return "服务暂时不可用，请稍后再试";
            case PARSE_ERROR:
                return "解析错误";
            // Covers UNKNOWN_ERROR and any reason not listed above.
            default:
                return "未知错误";
        }
    }

    @Override
    public void onComplete() {
    }

    public void onFinish() {
    }

    public void tokenIsExpired() {
        // Reading the volatile field into a local makes the null check and the call use the same
        // handler.
        TokenExpiredHandler handler = tokenExpiredHandler;
        if (handler != null) {
            handler.onTokenExpired();
            return;
        }
        Context application = MyLibraryApp.getApplication();
        if (application == null) {
            return;
        }
        // The user is cleared and the expiry text shown only while logged in, so repeated 401s
        // after clearing skip this step.
        if (SPUtils.isLogin(application)) {
            SPUtils.clearUser(application);
            ToastUtils.show(TOKEN_EXPIRED_MESSAGE);
        }
    }
}
