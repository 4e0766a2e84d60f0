package a.a.a.a.l;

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

    private float distance;

    private SearchResult<FeatureItem, Float> next(String sku, int weight) {
        FeatureItem item = new FeatureItem(sku, new float[]{1f}, String.valueOf(distance));
        item.setWeight(weight);
        return SearchResult.create(item, distance += 0.01f);
    }

    private static List<String> written(Object ranking) {
        List<String> list = new ArrayList<>();
        if (ranking instanceof c) ((c) ranking).a(list);
        if (ranking instanceof e) ((e) ranking).a(list);
        return list;
    }

    @Test
    public void weightedVoteNeedsMoreThanHalfOfTheWeight() {
        c vote = new c();
        vote.a(next("a", 2));
        vote.a(next("b", 2));
        vote.a(next("c", 2));
        assertFalse(vote.b());
        vote.a(next("a", 3));
        assertTrue(vote.b());
        assertEquals(Arrays.asList("a", "b", "c"), written(vote));
        vote.a();
        assertFalse(vote.b());
        assertEquals(0, written(vote).size());
    }

    @Test
    public void distinctSkusStopTheScanWhenCrowded() {
        e nearest = new e(2);
        assertFalse(nearest.a(next("b", 1)));
        assertFalse(nearest.a(next("a", 1)));
        assertFalse(nearest.a(next("b", 1)));
        assertFalse(nearest.b());
        assertTrue(nearest.a(next("c", 1)));
        assertTrue(nearest.b());
        assertEquals(Arrays.asList("b", "a"), written(nearest));
        nearest.a();
        assertFalse(nearest.b());
    }

    @Test
    public void hitCountRanksByHitsThenNearest() {
        a_2 hits = new a_2();
        hits.a(next("y", 5));
        hits.a(next("x", 1));
        hits.a(next("x", 1));
        hits.a(next("z", 3));
        assertEquals(Arrays.asList("x", "y", "z"), written(hits));
        hits.a();
        assertEquals(0, written(hits).size());
    }
}
