package com.welrarex.middleware.bean;

import com.github.jelmerk.knn.Item;

/**
 * One feature vector in the search index, keyed by its database row id. The dynamic flag and the
 * weight are set by FeatureSearch before adding and while ranking.
 */
public class FeatureItem implements Item<String, float[]> {

    /**
     * The SKU, dynamic and weight can change after construction; id and vector cannot.
     */
    private String sku;
    /**
     * The array is stored as given, not copied; changing it later changes the vector the index
     * holds.
     */
    private final float[] vector;
    private final String id;
    private boolean dynamic;
    /**
     * The weight is 0 until it is set; WeightedVote sums it as is, so an unset item adds nothing.
     */
    private int weight;

    public FeatureItem(String sku, float[] vector, String id) {
        this.sku = sku;
        this.vector = vector;
        this.id = id;
    }

    @Override
    public String id() {
        return id;
    }

    @Override
    public float[] vector() {
        return vector;
    }

    @Override
    public int dimensions() {
        return vector.length;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getId() {
        return id;
    }

    public boolean isDynamic() {
        return dynamic;
    }

    public void setDynamic(boolean dynamic) {
        this.dynamic = dynamic;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }
}
