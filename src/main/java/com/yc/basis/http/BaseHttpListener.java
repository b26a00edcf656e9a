/*
 * Result and error callbacks used by the HttpCommon and HttpVip request helpers.
 */
package com.yc.basis.http;

/** 网络请求回调，在主线程调用。 */
public interface BaseHttpListener {
    void success(Object o);

    void error(String msg);
}
