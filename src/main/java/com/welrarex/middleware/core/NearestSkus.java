package com.welrarex.middleware.core;

import com.github.jelmerk.knn.SearchResult;
import com.welrarex.middleware.bean.FeatureItem;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Nearest distinct SKUs: notes up to n SKUs in the order they come. A new SKU arriving while n are
 * held stops the scan; the SKUs are written in the order they came.
 */
public class NearestSkus {

    private final int n;
    private final Map<String, Boolean> skus = new LinkedHashMap<>();
    /**
     * Stays true until clear. Example: with n=2 and a,b,a,c, the scan stops at c holding a,b.
     */
    private boolean stopped;

    public NearestSkus(int n) {
        this.n = n;
    }

    /** Returns true, noting nothing, when the scan must stop. */
    public boolean add(SearchResult<FeatureItem, Float> result) {
        String sku = result.item().getSku();
        // A SKU already held is always accepted, even after stopping; only a new SKU beyond n
        // stops the scan.
        if (!skus.containsKey(sku) && skus.size() >= n) {
            stopped = true;
            return true;
        }
        skus.put(sku, Boolean.TRUE);
        return false;
    }

    public boolean isStopped() {
        return stopped;
    }

    public void writeTo(List<String> out) {
        out.addAll(skus.keySet());
    }

    public void clear() {
        skus.clear();
        stopped = false;
    }
}
