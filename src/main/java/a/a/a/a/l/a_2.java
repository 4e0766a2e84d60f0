package a.a.a.a.l;

import com.github.jelmerk.knn.SearchResult;
import com.welrarex.middleware.bean.FeatureItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Hit count: each neighbour counts one hit for its SKU; SKUs are written by hits, descending, ties
 * nearest first.
 */
public class a_2 {

    private final Map<String, Integer> hits = new LinkedHashMap<>();

    public void a(SearchResult<FeatureItem, Float> result) {
        hits.merge(result.item().getSku(), 1, Integer::sum);
    }

    public void a(List<String> out) {
        // The sort is stable, so equal counts keep the order the SKUs came in.
        List<Map.Entry<String, Integer>> entries = new ArrayList<>(hits.entrySet());
        entries.sort((o1, o2) -> Integer.compare(o2.getValue(), o1.getValue()));
        for (Map.Entry<String, Integer> entry : entries) {
            out.add(entry.getKey());
        }
    }

    public void a() {
        hits.clear();
    }
}
