/*
 * Collects feature items and files a score and id record for each one under its SKU, in one of two
 * maps chosen by whether the score is zero. Each SKU maps to a set ordered by numeric id, so
 * records with the same numeric id collapse into the first one added. When a listener was set
 * through setProgressListener, every add reports the running item count against maxCount. The
 * getters hand back new maps that share the same set objects.
 */
package com.welrarex.middleware.bean;

import com.welrarex.middleware.callback.MiddlewareApi;
import com.welrarex.middleware.core.CoreMiddleware;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

public class FeatureInfo {

    public List<FeatureItem> features;
    public Map<String, SortedSet<Info>> zeroScoreMap = new HashMap<>();
    public Map<String, SortedSet<Info>> scoreMap = new HashMap<>();
    /**
     * Ids are parsed as ints, so a non-numeric id throws NumberFormatException. Ids "7" and "07"
     * compare equal, and a TreeSet keeps only the first of them.
     */
    public static final Comparator<Info> idOrder = (o1, o2) -> {
        if (o1 == o2) {
            return 0;
        }
        return Integer.compare(Integer.parseInt(o1.id), Integer.parseInt(o2.id));
    };

    private MiddlewareApi progressListener;
    private int maxCount;

    public FeatureInfo() {
        features = new CopyOnWriteArrayList<>();
    }

    /**
     * maxCount is only the total passed with each progress report; it does not limit how many
     * items can be added.
     */
    public void setProgressListener(int maxCount, MiddlewareApi middlewareApi){
        progressListener = middlewareApi;
        this.maxCount = maxCount;
    }

    /**
     * Synchronized so the get-then-put on a SKU's set cannot interleave with another add. A score
     * of exactly 0 marks the item dynamic and sends its record to zeroScoreMap.
     */
    public synchronized void addFeature(FeatureItem item, float score) {
        item.setDynamic(score == 0);
        features.add(item);
        Info info = new Info();
        info.score = score;
        info.id = item.getId();
        Map<String, SortedSet<Info>> map = score == 0 ? zeroScoreMap : scoreMap;
        SortedSet<Info> infos = map.get(item.getSku());
        if (infos == null) {
            infos = new TreeSet<Info>(idOrder);
            infos.add(info);
            map.put(item.getSku(), infos);
        } else {
            infos.add(info);
        }
        // The listener is cast to CoreMiddleware, so any other MiddlewareApi implementation throws
        // ClassCastException here.
        if(progressListener != null){
            ((CoreMiddleware) progressListener).reportFeatureProgress(features.size(), maxCount);
        }
    }

    /**
     * Only the map is new; each SortedSet is the same instance held here, so later adds stay
     * visible through it.
     */
    public Map<String, SortedSet<Info>> getZeroScores() {
        Map<String, SortedSet<Info>> scoreMap = new HashMap<>();
        for (String id : zeroScoreMap.keySet()) {
            scoreMap.put(id, zeroScoreMap.get(id));
        }
        return scoreMap;
    }

    public Map<String, SortedSet<Info>> getScores() {
        Map<String, SortedSet<Info>> scoreMap = new HashMap<>();
        for (String id : this.scoreMap.keySet()) {
            scoreMap.put(id, this.scoreMap.get(id));
        }
        return scoreMap;
    }


    public static class Info {

        public float score;
        public String id;

        @Override
        public String toString() {
            return "Info{" +
                    "scores=" + score +
                    ", id='" + id + '\'' +
                    '}';
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Info info = (Info) o;

            // Equality and hashCode use id alone, so two records differing only in score are
            // equal.
            return id != null ? id.equals(info.id) : info.id == null;

        }

        @Override
        public int hashCode() {
            return id != null ? id.hashCode() : 0;
        }
    }
}
