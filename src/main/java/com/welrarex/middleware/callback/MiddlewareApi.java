package com.welrarex.middleware.callback;

/**
 * Progress sink handed to the feature index while it is built.
 */
public interface MiddlewareApi {

    /**
     * Takes progress as a count out of max, e.g. 30 of 120 is a quarter.
     */
    void reportModelProgress(int progress, int max);
}
