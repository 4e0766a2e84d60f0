package com.welrarex.middleware.core;

/**
 * Inference engines a model file can be built for; the suffix names the model file.
 */
public enum Engine {
    /**
     * A model file name ends in fileSuffix, e.g. model becomes model.mnn.
     */
    MNN(".mnn");

    public final String fileSuffix;

    Engine(String fileSuffix) {
        this.fileSuffix = fileSuffix;
    }
}
