/*
 * Builds and caches the network clients for the server address read from a system property. The
 * main client is a Retrofit with RxJava2 and Gson whose OkHttp client adds the stored login token
 * to each request. The image client has longer timeouts and takes its credentials from each
 * request's ImageSession tag. getInstance reads the address on every call and replaces the shared
 * instance when it changes, so services created earlier keep using the old address. The token is
 * read from SPUtils on every request, so a login or logout applies without a rebuild.
 */
package com.rallalio.mylibrary.net;

import android.content.Context;

import com.rallalio.mylibrary.MyLibraryApp;
import com.rallalio.mylibrary.net.intercepter.ImageSessionInterceptor;
import com.rallalio.mylibrary.util.SPUtils;

import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit 管理类：一个 Retrofit（RxJava2 + Gson）和图片上传用的 OkHttpClient。
 */
public class RetrofitServiceManager {
    /** 服务器地址的系统属性；运行和测试时指向 stub server。 */
    private static final String API_PROPERTY = "photoclear.api";
    private static final String DEFAULT_API = "https://api.example";
    private static final int TIMEOUT = 15;
    private static final int IMAGE_TIMEOUT = 120;

    private static RetrofitServiceManager instance;

    private final String url;
    private final Retrofit retrofit;
    private final OkHttpClient imageClient;

    /** 服务器地址，不带末尾的斜杠。 */
    public static String baseUrl() {
        // Every trailing slash is stripped, so a value ending in "//" loses both; the constructor
        // then adds exactly one back for Retrofit.
        String url = System.getProperty(API_PROPERTY, DEFAULT_API);
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    /** Rebuilt only when the server setting has changed since the last call. */
    public static synchronized RetrofitServiceManager getInstance() {
        String url = baseUrl();
        // Comparing the normalized address lets a changed setting take effect on the next call.
        // synchronized keeps two threads from each building an instance.
        if (instance == null || !instance.url.equals(url)) {
            instance = new RetrofitServiceManager(url);
        }
        return instance;
    }

    private RetrofitServiceManager(String url) {
        this.url = url;
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(TIMEOUT, TimeUnit.SECONDS)
                // 已登录时带上保存的 token
                .addInterceptor(chain -> {
                    Request request = chain.request();
                    Context context = MyLibraryApp.getApplication();
                    // Without an installed Application the token counts as empty and the request
                    // goes out unchanged.
                    String token = context == null ? "" : SPUtils.getAccessToken(context);
                    // A header the caller set explicitly wins; the stored token is added only when
                    // no Authorization header is present.
                    if (!token.isEmpty() && request.header("Authorization") == null) {
                        request = request.newBuilder().header("Authorization", "Bearer " + token).build();
                    }
                    return chain.proceed(request);
                })
                .build();
        // Retrofit needs a base URL that ends in "/", so the slash stripped by baseUrl() is added
        // back here.
        retrofit = new Retrofit.Builder()
                .baseUrl(url + "/")
                .client(client)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        // Connecting keeps the 15 s limit, while reading and writing get 120 s.
        imageClient = new OkHttpClient.Builder()
                .connectTimeout(TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(IMAGE_TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(IMAGE_TIMEOUT, TimeUnit.SECONDS)
                // Upload bodies are one-shot and a resent upload could be charged twice, so a failed
                // connection is never retried; without retries a stale pooled connection would fail
                // the call, so connections are not kept either.
                .retryOnConnectionFailure(false)
                .connectionPool(new ConnectionPool(0, 1, TimeUnit.SECONDS))
                .addInterceptor(new ImageSessionInterceptor())
                .build();
    }

    public <T> T create(Class<T> service) {
        return retrofit.create(service);
    }

    /** 图片上传/找回用的客户端：凭证取自请求的 ImageSession tag，而不是当前登录的 token。 */
    public OkHttpClient imageClient() {
        return imageClient;
    }
}
