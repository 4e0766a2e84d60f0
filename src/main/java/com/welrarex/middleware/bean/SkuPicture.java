package com.welrarex.middleware.bean;

/**
 * A learned picture as PictureDao lists it: the SKU, the file path, the score of its feature and
 * the id of its feature row.
 */
public class SkuPicture {

    /**
     * A plain mutable bean; the fields stay null or 0 until they are set.
     */
    private String sku;
    private String path;
    private float scores;
    /**
     * Holds the same row id that a FeatureItem carries as its id.
     */
    private String fid;

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public float getScores() {
        return scores;
    }

    public void setScores(float scores) {
        this.scores = scores;
    }

    public String getFid() {
        return fid;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }
}
