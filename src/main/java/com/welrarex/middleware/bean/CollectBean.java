package com.welrarex.middleware.bean;

/**
 * One neighbour of a search, as collected for upload: whether its SKU is the confirmed one, the
 * path of its picture, and whether it is the feature that would be evicted next.
 */
public class CollectBean {

    /**
     * Public fields, set and read directly; they default to false, null and false.
     */
    public boolean matched;
    public String path;
    public boolean first;
}
