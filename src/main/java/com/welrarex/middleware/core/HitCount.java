package com.welrarex.middleware.core;

import com.github.jelmerk.knn.SearchResult;
import com.welrarex.middleware.bean.FeatureItem;

/**
 * Hit count: each neighbour counts one hit for its SKU; SKUs are written by hits, descending, ties
 * nearest first (the vote of WeightedVote with a weight of one).
 */
public class HitCount extends WeightedVote {

    @Override
    public void add(SearchResult<FeatureItem, Float> result) {
        // The item's weight is ignored, so hasMajority means more than half of the neighbours,
        // e.g. 3 of 5.
        add(result.item().getSku(), 1);
    }
}
