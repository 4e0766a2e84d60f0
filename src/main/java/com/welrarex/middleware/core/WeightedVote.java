package com.welrarex.middleware.core;

import com.github.jelmerk.knn.SearchResult;
import com.welrarex.middleware.bean.FeatureItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Weighted vote: each neighbour adds its item's weight to its SKU. A SKU wins when it holds more
 * than half of all weight; SKUs are written by weight, descending, ties nearest first.
 */
public class WeightedVote {

    private final Map<String, Integer> weights = new LinkedHashMap<>();
    private int total;

    public void add(SearchResult<FeatureItem, Float> result) {
        add(result.item().getSku(), result.item().getWeight());
    }

    protected void add(String sku, int weight) {
        // The LinkedHashMap keeps the position of first arrival even after a merge, and writeTo's
        // tie order relies on that.
        weights.merge(sku, weight, Integer::sum);
        total += weight;
    }

    public boolean hasMajority() {
        for (int weight : weights.values()) {
            // Strictly more than half: 5 of 10 is not a majority, 6 of 10 is. With no entries or a
            // total of 0 the answer is false.
            if (weight * 2 > total) return true;
        }
        return false;
    }

    public void writeTo(List<String> out) {
        // The sort is stable, so equal weights keep the order the SKUs came in.
        List<Map.Entry<String, Integer>> entries = new ArrayList<>(weights.entrySet());
        entries.sort((o1, o2) -> Integer.compare(o2.getValue(), o1.getValue()));
        for (Map.Entry<String, Integer> entry : entries) {
            out.add(entry.getKey());
        }
    }

    public void clear() {
        weights.clear();
        total = 0;
    }
}
