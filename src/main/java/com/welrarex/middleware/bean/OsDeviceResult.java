/*
 * A device answer from the cloud: the base ok and msg, plus a data block whose model fields
 * ModelInfo copies.
 */
package com.welrarex.middleware.bean;

public class OsDeviceResult extends OsBaseResult {
    public Data data;

    public static class Data {
        public String code;
        public String token;
        public String server_date;
        public String model_optimizing;
        public String data_collection;
        public String model_url;
        public String model_md5;
        public int model_version;
    }
}
