/*
 * Unit tests of the three rankings FeatureSearch.search applies, without Robolectric or the
 * engine. next() gives each neighbour a larger distance than the one before, so the order of the
 * calls is also the order from nearest to farthest. written reads out each ranking's SKUs in
 * order.
 */
package com.welrarex.middleware.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.github.jelmerk.knn.SearchResult;
import com.welrarex.middleware.bean.FeatureItem;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The ranking rules FeatureSearch.search applies to the neighbours, nearest first. */
public class RankingTest {

    /**
     * The distance is shared across calls and raised before use, so the first result lies at 0.01,
     * the second at 0.02, and so on.
     */
    private float distance;

    private SearchResult<FeatureItem, Float> next(String sku, int weight) {
        FeatureItem item = new FeatureItem(sku, new float[]{1f}, String.valueOf(distance));
        item.setWeight(weight);
        return SearchResult.create(item, distance += 0.01f);
    }

    private static List<String> written(Object ranking) {
        List<String> list = new ArrayList<>();
        if (ranking instanceof WeightedVote) ((WeightedVote) ranking).writeTo(list);
        if (ranking instanceof NearestSkus) ((NearestSkus) ranking).writeTo(list);
        return list;
    }

    @Test
    public void weightedVoteNeedsMoreThanHalfOfTheWeight() {
        WeightedVote vote = new WeightedVote();
        vote.add(next("a", 2));
        vote.add(next("b", 2));
        vote.add(next("c", 2));
        // Each of a, b and c has weight 2 out of 6, so none has more than half. Adding a with
        // weight 3 gives a 5 of 9, which passes 4.5.
        assertFalse(vote.hasMajority());
        vote.add(next("a", 3));
        assertTrue(vote.hasMajority());
        assertEquals(Arrays.asList("a", "b", "c"), written(vote));
        vote.clear();
        assertFalse(vote.hasMajority());
        assertEquals(0, written(vote).size());
    }

    @Test
    public void distinctSkusStopTheScanWhenCrowded() {
        NearestSkus nearest = new NearestSkus(2);
        assertFalse(nearest.add(next("b", 1)));
        assertFalse(nearest.add(next("a", 1)));
        assertFalse(nearest.add(next("b", 1)));
        assertFalse(nearest.isStopped());
        // The repeated b does not count. Adding c, a third distinct SKU over the limit of 2,
        // returns true and stops the scan, and b and a stay in the order they were first seen.
        assertTrue(nearest.add(next("c", 1)));
        assertTrue(nearest.isStopped());
        assertEquals(Arrays.asList("b", "a"), written(nearest));
        nearest.clear();
        assertFalse(nearest.isStopped());
    }

    @Test
    public void hitCountRanksByHitsThenNearest() {
        HitCount hits = new HitCount();
        hits.add(next("y", 5));
        hits.add(next("x", 1));
        hits.add(next("x", 1));
        hits.add(next("z", 3));
        // x has two hits and ranks first. y and z tie with one hit each, and y is nearer (0.01
        // against 0.04), so the higher weight of z does not lift it above y.
        assertEquals(Arrays.asList("x", "y", "z"), written(hits));
        hits.clear();
        assertEquals(0, written(hits).size());
    }
}
