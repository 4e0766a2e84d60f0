package com.welrarex.middleware.bean;

/**
 * One closed row of recognition counts: data is its start time, extra the counts as JSON.
 */
public class RecordInfo {
    private final String id;
    private final String data;
    private final String extra;

    /**
     * RecordDao builds extra as JSON counts, e.g. 12 recognitions and 9 successes give
     * {"cou":12,"suc":9}.
     */
    public RecordInfo(String id, String data, String extra) {
        this.id = id;
        this.data = data;
        this.extra = extra;
    }

    public String getId() {
        return id;
    }

    public String getData() {
        return data;
    }

    public String getExtra() {
        return extra;
    }
}
