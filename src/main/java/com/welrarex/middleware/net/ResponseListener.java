package com.welrarex.middleware.net;

import com.welrarex.middleware.ApiAction;

import java.util.Map;

/**
 * Receives the answer of an HttpSender call, on an OkHttp thread.
 */
public interface ResponseListener<T> {

    /**
     * @param response the body of a 2xx answer, as a String
     * @param extra    the args given to HttpSender.post, else null
     */
    void onResponse(Object response, ApiAction action, Map extra);

    /**
     * Empty by default, so a listener that overrides only onResponse ignores failures.
     */
    default void onFailure(String url, ApiAction action, HttpException e) {
    }
}
