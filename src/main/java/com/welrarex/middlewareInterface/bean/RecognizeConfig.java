package com.welrarex.middlewareInterface.bean;

/**
 * 识别参数: number of results, ranking strategy, and whether to wait for a stable frame.
 */
public class RecognizeConfig {

    private final int top_k;
    private final boolean sv;
    private final boolean accurate;

    /**
     * top_k is an upper bound: asking for 5 with two items learned returns two.
     */
    public RecognizeConfig(int top_k, boolean sv, boolean accurate) {
        this.top_k = top_k;
        this.sv = sv;
        this.accurate = accurate;
    }

    public int getTop_k() {
        return top_k;
    }

    public boolean isSv() {
        return sv;
    }

    public boolean isAccurate() {
        return accurate;
    }
}
