package a.a.a.a.l;

import com.github.jelmerk.knn.SearchResult;
import com.welrarex.middleware.bean.FeatureItem;

/**
 * Hit count: each neighbour counts one hit for its SKU; SKUs are written by hits, descending, ties
 * nearest first (the vote of c with a weight of one).
 */
public class a_2 extends c {

    @Override
    public void a(SearchResult<FeatureItem, Float> result) {
        add(result.item().getSku(), 1);
    }
}
