package com.welrarex.middleware;

/**
 * Names the cloud call an answer belongs to; HttpSender hands it back to the listener.
 */
public enum ApiAction {
    /**
     * requestToken and requestDeviceInfo take the action from their caller; the other calls fix
     * their own.
     */
    TOKEN_DEVICE,
    ACTIVATE,
    DEVICE,
    UNBIND,
    RECORD,
    UPLOAD
}
