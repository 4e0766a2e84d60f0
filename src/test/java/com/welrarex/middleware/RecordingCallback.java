package com.welrarex.middleware;

import com.welrarex.middleware.callback.MiddlewareEventCallback;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: records each event as a line such as "onInit 7", to wait for.
 */
public class RecordingCallback implements MiddlewareEventCallback {

    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();

    /** Waits up to 20 s for the event, skipping others; false when it does not come. */
    public boolean await(String event) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        for (String e; (e = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            if (e.equals(event)) return true;
        }
        return false;
    }

    protected void note(String event) {
        events.add(event);
    }

    @Override
    public void onInit(int code) {
        note("onInit " + code);
    }

    @Override
    public void onBeginLoadFeature() {
        note("onBeginLoadFeature");
    }

    @Override
    public void onLoadProgressChange(int progress, int type) {
    }

    @Override
    public void onBatchLearn() {
        note("onBatchLearn");
    }

    @Override
    public void onClearFeature() {
        note("onClearFeature");
    }

    @Override
    public void onUpgradeModel(boolean success, int code) {
        note("onUpgradeModel " + success + " " + code);
    }

    @Override
    public void onUnbindDevice(boolean success, int code) {
        note("onUnbindDevice " + success + " " + code);
    }
}
