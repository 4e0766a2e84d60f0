/*
 * Turns SKU pictures into 1024-float feature vectors and keeps them in an HNSW cosine index that
 * search() queries to return candidate SKU names. loadFeatures fills the index and two per-SKU id
 * sets, either from picture rows in the database or by scanning picture folders. Scores split
 * these sets: score 0 goes to dynamicMap and any other score to fixedMap. addFeature, removeSku,
 * renameSku, removeFeature and clearAll keep the maps and the index in step. Call init first so
 * the limits read from fs.ini size the index, and call loadFeatures before any method that reads
 * the maps.
 */
package com.welrarex.middleware.core;

import com.github.jelmerk.knn.DistanceFunctions;
import com.github.jelmerk.knn.SearchResult;
import com.github.jelmerk.knn.hnsw.HnswIndex;

import android.content.Context;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.bean.CollectBean;
import com.welrarex.middleware.bean.FeatureInfo;
import com.welrarex.middleware.bean.FeatureItem;
import com.welrarex.middleware.bean.SkuPicture;
import com.welrarex.middleware.callback.MiddlewareApi;
import com.welrarex.middleware.collect.Collector;
import com.welrarex.middleware.collect.CollectorImpl;
import com.welrarex.middleware.database.BranchFeatureLoader;
import com.welrarex.middleware.database.DatabaseManager;
import com.welrarex.middleware.utils.CodecUtil;
import com.welrarex.middleware.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

public class FeatureSearch {
    private static String TAG = "FeatureSearch";
    /**
     * Per-SKU caps on stored feature ids (dynamicLimit for dynamicMap, fixedLimit for fixedMap);
     * init may overwrite them and buildIndex multiplies their sum into the index capacity.
     */
    public static int dynamicLimit = 20;
    public static int fixedLimit = 10;
    /**
     * Keyed by the feature id string, which is the same id held in FeatureInfo.Info.id and passed
     * to featureIndex.remove.
     */
    private HnswIndex<String, float[], FeatureItem, Float> featureIndex;
    /**
     * Both map a SKU to its feature ids ordered by FeatureInfo.idOrder; they stay null until
     * loadFeatures assigns them.
     */
    private Map<String, SortedSet<FeatureInfo.Info>> fixedMap, dynamicMap;
    private boolean loaded = false;
    private WeightedVote weightedVote = new WeightedVote();
    private NearestSkus nearestSkus = new NearestSkus(8);
    private HitCount hitCount = new HitCount();
    /**
     * Last raw neighbour list, kept only while a collector exists, for collectSearchResults to
     * read after the user confirms a SKU.
     */
    private List<SearchResult<FeatureItem, Float>> recentResults = null;

    private Collector collector;

    /**
     * Rebuilds everything from the picture folders, with one sub-directory per SKU named after the
     * SKU. The fresh table and picture records are cleared first, so they must not be needed
     * again; while external storage is unavailable they stay, and nothing is loaded.
     */
    private FeatureInfo buildFromLocalPictures() {

        FeatureInfo featureInfo = new FeatureInfo();
        CoreMiddleware coreMiddleware = ((CoreMiddleware) Middleware.getInstance());
        File pictureDir = coreMiddleware.getContext().getExternalFilesDir(
                "middleware_picture"
        );
        if (pictureDir == null) {
            return featureInfo;
        }
        DatabaseManager.getInstance().clearFreshTable();
        DatabaseManager.getInstance().clearPictures();

        if (pictureDir.exists()) {
            File[] subDir = pictureDir.listFiles();
            if (subDir != null) {
                for (File skuDir : subDir) {
                    File[] skuPictureList = skuDir.listFiles();
                    if (skuPictureList != null) {
                        for (File skuPicture : skuPictureList) {
                            // Length must equal the 1024 dimensions given in buildIndex.
                            float[] feature = new float[1024];
                            boolean result = coreMiddleware.extractFeature(feature, skuPicture.getPath());
                            if (result) {
                                StringBuilder stringBuilder = new StringBuilder();
                                for (int i = 0; i < feature.length; i++) {
                                    if (i > 0) stringBuilder.append(",");
                                    // Keeps six decimals so the stored text matches the indexed
                                    // vector, e.g. 0.12345678 * 1e6 rounds to 123457 and becomes
                                    // 0.123457.
                                    feature[i] = Math.round(feature[i] * 1000000) / 1000000f;
                                    stringBuilder.append(feature[i]);
                                }
                                // A file name containing "HQ" gets score 1.0, which loadFeatures
                                // places in fixedMap; any other picture gets 0 and goes to
                                // dynamicMap.
                                float score = skuPicture.getName().contains("HQ") ? 1.0f : 0f;
                                // The returned row id becomes the index key, so later removals by
                                // id reach this row.
                                long id = DatabaseManager.getInstance()
                                        .saveFeature(skuDir.getName(), skuPicture.getPath(),
                                                stringBuilder.toString(), score);
                                featureInfo.addFeature(new FeatureItem(skuDir.getName(), feature, String.valueOf(id)), score);
                            }
                        }
                    }
                }
            }
        }
        return featureInfo;
    }

    /**
     * With isUpdate, only the pictures listed by listPictures(true) are re-extracted into an empty
     * FeatureInfo; otherwise BranchFeatureLoader supplies the base set and the listPictures(false)
     * rows are added to it.
     */
    private FeatureInfo loadPictureFeatures(boolean isUpdate, MiddlewareApi callback) {
        FeatureInfo featureInfo;
        List<SkuPicture> skuPictures;
        if (isUpdate) {
            skuPictures = DatabaseManager.getInstance().listPictures(true);
            featureInfo = new FeatureInfo();
        } else {
            skuPictures = DatabaseManager.getInstance().listPictures(false);
            BranchFeatureLoader branchFeatureLoader = new BranchFeatureLoader();
            featureInfo = branchFeatureLoader.load(callback);
        }

        LogcatManager.printLogcat("FeatureSearch update record size = %d",skuPictures.size());
        CoreMiddleware coreMiddleware = ((CoreMiddleware) Middleware.getInstance());
        // Each re-extracted row is stamped with this model version.
        int latestVersion = ModelManager.getInstance().getLatestVersion();
        // Progress is reported for every row, missing files included; callback is cast to
        // CoreMiddleware, so it must be one.
        for (int i = 0; i < skuPictures.size(); i++) {
            SkuPicture skuPicture = skuPictures.get(i);
            File file = new File(skuPicture.getPath());
            if (file.exists()) {
                float[] feature = new float[1024];
                boolean result = coreMiddleware.extractFeature(feature, file.getPath());
                if (result) {
                    StringBuilder stringBuilder = new StringBuilder();
                    for (int j = 0; j < feature.length; j++) {
                        if (j > 0) stringBuilder.append(",");
                        feature[j] = Math.round(feature[j] * 1000000) / 1000000f;
                        stringBuilder.append(feature[j]);
                    }
                    DatabaseManager.getInstance().updateFeature(skuPicture.getFid(),
                            stringBuilder.toString(), latestVersion);
                    featureInfo.addFeature(new FeatureItem(skuPicture.getSku(), feature, skuPicture.getFid()),
                            skuPicture.getScores());
                }
            } else {
                // A row whose file is gone is deleted instead of being indexed.
                DatabaseManager.getInstance().deleteByFid(skuPicture.getFid());
                LogcatManager.printLogcat("%s not exists,delete", file.getName());
            }
            ((CoreMiddleware) callback).reportLoadProgress(i, skuPictures.size());
        }
        return featureInfo;
    }

    /**
     * Reads fs.ini for limit overrides, then dedupes stored features and creates the collector
     * only when data collection is enabled.
     */
    public void init(Context context) {

        File configFile = new File(context.getExternalFilesDir(null), "fs.ini");
        List<String> lines = FileUtils.readLines(configFile);
        if (lines != null) {
            for (String line : lines) {
                // Spaces are dropped and case raised, so "dynamic = 30" becomes "DYNAMIC=30" and
                // sets dynamicLimit to 30; a value that is not an integer makes parseInt throw
                // NumberFormatException out of init.
                line = line.replace(" ", "").toUpperCase();
                int index;
                if ((index = line.indexOf("DYNAMIC=")) >= 0) {
                    dynamicLimit = Integer.parseInt(line.substring(index + 8));
                } else if ((index = line.indexOf("FIXED=")) >= 0) {
                    fixedLimit = Integer.parseInt(line.substring(index + 6));
                }
            }
        }

        DatabaseManager.getInstance().removeDuplicates();
        if (ModelManager.getInstance().isDataCollection()) {
            collector = Collector.create(context);
        }
        Log.e(TAG, String.format("Dynamic=%d, Fixed=%d", dynamicLimit, fixedLimit));
    }

    /**
     * mode 0 reads picture rows from the database; any other mode rescans the picture folders.
     */
    public boolean loadFeatures(boolean isUpdate, int mode, MiddlewareApi progressListener) {
        LogcatManager.printLogcat("features loading update=%s, type=%d", isUpdate, mode);

        // The index is built on the first load, anew by clearAll and for an update, whose set
        // replaces every item, so later changes to the limits resize it only then. Capacity is
        // (limits sum) times 2000. With the defaults that is (20 + 10) * 2000 = 60000 items.
        if (featureIndex == null || isUpdate) {
            featureIndex = buildIndex();
        }

        FeatureInfo featureInfo;
        if (mode == 0) {
            featureInfo = loadPictureFeatures(isUpdate, progressListener);
        } else {
            featureInfo = buildFromLocalPictures();
        }

        // Score 0 entries become the dynamic set and the other scores the fixed set, which is the
        // split that addFeature's fix flag and the search weights rely on.
        dynamicMap = featureInfo.getZeroScores();
        fixedMap = featureInfo.getScores();

        LogcatManager.printLogcat("dynamicMap sku count %d", dynamicMap.size());
        LogcatManager.printLogcat("fixedMap sku count %d", fixedMap.size());

        try {
            // Bulk insert uses one thread per CPU. loaded is false if the insert is
            // interrupted.
            featureIndex.addAll(featureInfo.features, Runtime.getRuntime().availableProcessors(), progressListener::reportModelProgress, 1000);
            loaded = true;
        } catch (InterruptedException e) {
            loaded = false;
            Thread.currentThread().interrupt();
            LogcatManager.printLogcat("features load exception %s", e.getMessage());
        }

        return loaded;
    }

    private HnswIndex<String, float[], FeatureItem, Float> buildIndex() {
        /* 特征数量: 固定集 + 动态集 */
        int dimensions = 1024, maxItemCount = (dynamicLimit + fixedLimit) * 2000, withM = 16, withEf = 200, withEfConstruction = 200;
        LogcatManager.printLogcat("dimensions=%d, maxItemCount=%d,withM=%d,withEf=%d,withEfConstruction=%d", dimensions, maxItemCount, withM, withEf, withEfConstruction);
        // Removal must be enabled because addFeature, removeSku, removeFeature and renameSku's
        // callers remove items by id.
        return HnswIndex.newBuilder(dimensions, DistanceFunctions.FLOAT_COSINE_DISTANCE, maxItemCount)
                .withM(withM)
                .withEf(withEf)
                .withEfConstruction(withEfConstruction)
                .withRemoveEnabled()
                .build();
    }

    /**
     * Throws if called before loadFeatures has set the maps.
     */
    public boolean containsSku(String sku) {
        return dynamicMap.containsKey(sku) || fixedMap.containsKey(sku);
    }

    /**
     * A new id's set is capped at fixedLimit or dynamicLimit; the item is flagged dynamic unless
     * fix, which search uses to pick its weight.
     */
    public void addFeature(FeatureItem item, boolean fix) {
        Map<String, SortedSet<FeatureInfo.Info>> map = fix ? fixedMap : dynamicMap;
        int MAX = fix ? fixedLimit : dynamicLimit;

        SortedSet<FeatureInfo.Info> set = map.get(item.getSku());
        FeatureInfo.Info newInfo = new FeatureInfo.Info();
        newInfo.id = item.getId();
        // New entries always get score 0, whichever map they join.
        newInfo.score = 0f;

        if (set == null) {
            set = new TreeSet<>(FeatureInfo.idOrder);
            set.add(newInfo);
            map.put(item.getSku(), set);
        } else {
            // When the set is full, the first element in idOrder is evicted from the set,
            // the index and the fresh table before the new id is added.
            if (set.size() < MAX) {
                set.add(newInfo);
            } else {
                FeatureInfo.Info delInfo = set.first();
                set.remove(delInfo);
                featureIndex.remove(delInfo.id, 0L);
                DatabaseManager.getInstance().deleteFreshById(delInfo.id);
                set.add(newInfo);
                Log.e(TAG, String.format("del %s, add %s", delInfo.id, item.getId()));
            }
        }

        item.setDynamic(!fix);
        boolean result = featureIndex.add(item);
        LogcatManager.printLogcat("addFeature " + item.getId() + ", " + result);
    }

    /**
     * Drops the SKU from both maps and every one of its ids from the index; database rows and
     * files are left as they are.
     */
    public void removeSku(String sku) {
        SortedSet<FeatureInfo.Info> set = dynamicMap.remove(sku);
        if (set != null) {
            for (FeatureInfo.Info info : set) {
                featureIndex.remove(info.id, 0L);
            }
        }

        set = fixedMap.remove(sku);
        if (set != null) {
            for (FeatureInfo.Info info : set) {
                featureIndex.remove(info.id, 0L);
            }
        }
        LogcatManager.printLogcat("remove feature %s", sku);
    }

    /**
     * Refuses only when newSku already exists in either map; if oldSku is in neither map nothing
     * changes and true is still returned.
     */
    public boolean renameSku(String newSku, String oldSku) {

        if (dynamicMap.containsKey(newSku) || fixedMap.containsKey(newSku)) {
            return false;
        }
        SortedSet<FeatureInfo.Info> dynamicSet = dynamicMap.remove(oldSku);
        SortedSet<FeatureInfo.Info> fixedSet = fixedMap.remove(oldSku);

        if (dynamicSet != null || fixedSet != null) {
            if (dynamicSet != null) {
                dynamicMap.put(newSku, dynamicSet);
                DatabaseManager.getInstance().updateCategory(newSku, oldSku, false);
            }
            if (fixedSet != null) {
                fixedMap.put(newSku, fixedSet);
                DatabaseManager.getInstance().updateCategory(newSku, oldSku, true);
            }

            // Index items are renamed in place, so later searches report newSku without
            // reinserting vectors.
            featureIndex.items().forEach(item -> {
                if (TextUtils.equals(item.getSku(), oldSku)) {
                    item.setSku(newSku);
                }
            });
        }
        return true;
    }

    /**
     * Acts only on dynamic features: the database id for the SKU must match an id in its dynamic
     * set, and that one picture file, row and index entry are deleted.
     */
    public boolean removeFeature(String sku) {
        SortedSet<FeatureInfo.Info> set = dynamicMap.get(sku);
        if (set != null) {
            String id = DatabaseManager.getInstance().queryIdByCategory(sku);
            if (!TextUtils.isEmpty(id)) {
                for (FeatureInfo.Info info : set) {
                    if (TextUtils.equals(id, info.id)) {
                        set.remove(info);
                        FileUtils.deleteFile(DatabaseManager.getInstance().getPathByFid(info.id));
                        DatabaseManager.getInstance().deleteByFid(id);
                        featureIndex.remove(info.id, 0L);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public void clearAll() {
        LogcatManager.printLogcat("remove all feature");
        fixedMap.clear();
        dynamicMap.clear();
        // Clears the maps and the index only. Database rows are not touched. A new index frees the
        // room, which removing items from the old one would keep.
        featureIndex = buildIndex();
    }

    public boolean isLoaded() {
        return loaded;
    }

    public int getIndexSize() {
        return loaded ? featureIndex.size() : 0;
    }

    /**
     * A SKU present in both maps is counted twice here, whereas getSkus counts it once.
     */
    public int getSkuCount() {
        return loaded ? fixedMap.size() + dynamicMap.size() : 0;
    }

    /**
     * Checks only the dynamic cap; an unknown SKU may always be added, e.g. with dynamicLimit 20 a
     * SKU holding 20 ids returns false.
     */
    public boolean canAddSku(String sku) {
        SortedSet<FeatureInfo.Info> set = dynamicMap.get(sku);
        return set != null ? (set.size() < dynamicLimit) : true;
    }

    /**
     * Returns null when the index or input is missing or empty, an empty list when nothing is
     * found, and otherwise SKU names; strategy selects voting or plain nearest order.
     */
    public List<String> search(float[] feature, boolean strategy) {
        List<String> list = null;
        if (featureIndex != null && feature != null && feature.length != 0) {
            list = new ArrayList<>();

            // Asks for 72 neighbours; the vector must have the 1024 dimensions used by buildIndex.
            List<SearchResult<FeatureItem, Float>> results = featureIndex.findNearest(feature, 72);
            LogcatManager.printLogcat("hnsw handle before %s", results.toArray(), 20);
            if (collector != null) {
                if (recentResults == null)
                    recentResults = new CopyOnWriteArrayList<>();
                else
                    recentResults.clear();
                recentResults.addAll(results);
            }

            if (!results.isEmpty()) {
                if (strategy) {
                    /* 距离阈值 */
                    float min = Math.min(results.get(0).distance() + 0.12F, 0.5F);
                    for (SearchResult<FeatureItem, Float> result : results) {
                        if (!(result.distance() > min)) {
                            FeatureItem item = result.item();
                            if (item.isDynamic()) {
                                SortedSet<FeatureInfo.Info> dy = dynamicMap.get(item.getSku());
                                // Dynamic SKUs with few pictures vote more: with dynamicLimit 20,
                                // a SKU holding 3 ids gets round(6.67) = 7, and a full one gets 1;
                                // fixed items weigh 1.
                                item.setWeight(Math.round(dynamicLimit * 1f / dy.size()));
                            } else {
                                item.setWeight(1);
                            }

                            // When nearestSkus.add returns true the scan ends, and that result is
                            // not passed to the vote or the hit count.
                            if (nearestSkus.add(result)) {
                                break;
                            } else {
                                weightedVote.add(result);
                                hitCount.add(result);
                            }
                        } else {
                            break;
                        }
                    }

                    // Answer source in order of preference: weighted majority, then nearestSkus if
                    // it stopped, otherwise hit counts.
                    if (weightedVote.hasMajority()) {
                        weightedVote.writeTo(list);
                    } else {
                        if (nearestSkus.isStopped()) {
                            nearestSkus.writeTo(list);
                        } else {
                            hitCount.writeTo(list);
                        }
                    }
                    // The rankings are fields reused across calls, so they must be reset after
                    // every search.
                    hitCount.clear();
                    weightedVote.clear();
                    nearestSkus.clear();
                } else {
                    // LinkedHashSet keeps the neighbour order while listing each SKU once.
                    Set<String> set = new LinkedHashSet<>();
                    for (SearchResult<FeatureItem, Float> result : results) {
                        set.add(result.item().getSku());
                    }
                    list.addAll(set);
                }
            }
            LogcatManager.printLogcat("hnsw handle after %s", list.toString());
        }
        return list;
    }

    /**
     * Saves the query photo and up to 20 recent neighbours labelled against the confirmed sku;
     * search must have run with a collector first, or recentResults is null.
     */
    public void collectSearchResults(String sku) {
        if (collector != null) {
            StatFs dataStatFs = CodecUtil.getDataStatFs();
            // Skips collection when under a tenth of data storage is free, e.g. 3 GB free of 32 GB
            // gives 0.094.
            if (dataStatFs == null || dataStatFs.getAvailableBytes() * 1f / dataStatFs.getTotalBytes() < 0.1)
                return;

            final int LIMIT = 20;
            SortedSet<FeatureInfo.Info> set = dynamicMap.get(sku);
            // True only for a SKU whose dynamic set is full, so set.first() below is read only
            // when set is not null.
            boolean preparation = (set != null && set.size() >= dynamicLimit);

            List<CollectBean> collectBeans = new ArrayList<>(Math.min(recentResults.size(), LIMIT));
            for (int i = 0; i < Math.min(recentResults.size(), LIMIT); i++) {
                CollectBean bean = new CollectBean();
                bean.matched = sku.equals(recentResults.get(i).item().getSku());
                bean.path = DatabaseManager.getInstance().getPathByFid(recentResults.get(i).item().getId());
                // Marks the neighbour that is the first id in idOrder of a full set, the one
                // addFeature would evict next.
                bean.first = preparation && TextUtils.equals(recentResults.get(i).item().getId(), set.first().id);
                collectBeans.add(bean);
            }

            // A fresh timestamped folder per call holds the query image next to the beans.
            File dir = new File(((CollectorImpl) collector).getCacheDir(),
                    "temp_" + System.currentTimeMillis());
            dir.mkdir();

            File file = new File(dir, "query.png");
            CoreMiddleware coreMiddleware = ((CoreMiddleware) Middleware.getInstance());
            coreMiddleware.savePhoto(file.getPath());

            ((CollectorImpl) collector).collect(dir, collectBeans);
        }
    }

    /**
     * Union of both maps' SKUs, each once.
     */
    public Set<String> getSkus() {
        Set<String> set = new HashSet<>();
        set.addAll(dynamicMap.keySet());
        set.addAll(fixedMap.keySet());
        return set;
    }
}
