/*
 * create builds and initializes a CollectorImpl, returning null instead of throwing when setup
 * fails.
 */
package com.welrarex.middleware.collect;

import android.content.Context;

public interface Collector {

    static Collector create(Context context) {
        try {
            CollectorImpl collector = new CollectorImpl();
            collector.init(context);
            return collector;
        } catch (Exception e) {
            return null;
        }
    }
}
