package com.rallalio.mylibrary.net.intercepter;

/**
 * 图片请求的登录凭证，作为 Request tag 交给 {@link ImageSessionInterceptor}。
 * An empty token marks an anonymous request: no credentials are sent.
 */
public class ImageSession {
    public final String token;

    public ImageSession(String token) {
        // A null token also becomes "", so it means an anonymous request.
        this.token = token == null ? "" : token;
    }
}
