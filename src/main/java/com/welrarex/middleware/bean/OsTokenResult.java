package com.welrarex.middleware.bean;

public class OsTokenResult extends OsBaseResult {
    /**
     * Here the token sits at the top level; in OsDeviceResult it sits inside data.
     */
    public String token;
    /** Expiry of the token, epoch seconds. */
    public long expires_time;
}
