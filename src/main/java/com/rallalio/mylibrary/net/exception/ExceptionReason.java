package com.rallalio.mylibrary.net.exception;

/** 网络请求失败的归类，由 BaseObserver 映射为提示文字。 */
public enum ExceptionReason {
    /** 连接失败（拒绝连接、域名无法解析） */
    CONNECT_ERROR,
    /** 连接或读取超时 */
    CONNECT_TIMEOUT,
    /** 其它 HTTP 错误 */
    BAD_NETWORK,
    /** 502/503/504 */
    SERVICE_UNAVAILABLE,
    /** 数据解析错误 */
    PARSE_ERROR,
    /** 未知错误 */
    UNKNOWN_ERROR
}
