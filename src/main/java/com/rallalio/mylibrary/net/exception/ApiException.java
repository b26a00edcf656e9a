package com.rallalio.mylibrary.net.exception;

/**
 * 业务错误：message 直接展示给用户。Unchecked so it can leave code that only declares IOException.
 */
public class ApiException extends RuntimeException {
    private final int code;

    public ApiException(int code, String message) {
        super(message);
        this.code = code;
    }

    /**
     * The code as given by whoever threw it. This class gives it no meaning.
     */
    public int getCode() {
        return code;
    }
}
