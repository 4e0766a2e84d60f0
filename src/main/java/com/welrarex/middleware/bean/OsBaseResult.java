package com.welrarex.middleware.bean;

/**
 * The fields every cloud answer carries.
 */
public class OsBaseResult {
    /**
     * Fields that are never set keep Java defaults: ok false, msg null.
     */
    public boolean ok;
    public String msg;
}
