package com.welrarex.middleware.net;

/**
 * A call that got no 2xx answer: an I/O error or an HTTP error status.
 */
public class HttpException extends Exception {

    public HttpException(String message) {
        super(message);
    }

    /**
     * Used for I/O failures; the cause keeps the original IOException.
     */
    public HttpException(String message, Throwable cause) {
        super(message, cause);
    }
}
