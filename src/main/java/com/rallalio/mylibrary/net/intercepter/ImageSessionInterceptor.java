package com.rallalio.mylibrary.net.intercepter;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 图片客户端的鉴权：只使用请求自带的 {@link ImageSession}，不读取当前登录的 token，
 * so a task keeps the account it was created with and an anonymous task sends nothing.
 */
public class ImageSessionInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // Requests with no tag or an empty token go out unchanged. Otherwise header() replaces any
        // Authorization already set.
        ImageSession session = request.tag(ImageSession.class);
        if (session != null && !session.token.isEmpty()) {
            request = request.newBuilder().header("Authorization", "Bearer " + session.token).build();
        }
        return chain.proceed(request);
    }
}
