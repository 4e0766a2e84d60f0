/*
 * An immutable holder for a store's name, contact user and phone number, set once by the
 * constructor and read through getters.
 */
package com.welrarex.middlewareInterface.bean;

/**
 * 门店信息, as given at activation.
 */
public class StoreInfo {

    private final String store;
    private final String user;
    private final String phone;

    public StoreInfo(String store, String user, String phone) {
        this.store = store;
        this.user = user;
        this.phone = phone;
    }

    public String getStore() {
        return store;
    }

    public String getUser() {
        return user;
    }

    public String getPhone() {
        return phone;
    }
}
