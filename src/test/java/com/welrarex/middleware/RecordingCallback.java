package com.welrarex.middleware;

import com.welrarex.middleware.callback.MiddlewareEventCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: records each event as a line such as "onInit 7", to wait for.
 */
public class RecordingCallback implements MiddlewareEventCallback {

    private final List<String> events = new ArrayList<>();

    /** Waits up to 20 s for the event and takes it; false when it does not come. */
    public synchronized boolean await(String event) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        // remove takes only one occurrence, so two identical events need two awaits. The loop
        // checks again after each wake-up because notifyAll fires for every event.
        while (!events.remove(event)) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) return false;
            wait(left);
        }
        return true;
    }

    /** The events that came and were not taken. */
    public synchronized List<String> pending() {
        // A copy, so later events do not change what the caller holds.
        return new ArrayList<>(events);
    }

    /**
     * Waiters are woken under the same lock that await holds, so no event is missed between its
     * check and its wait.
     */
    protected synchronized void note(String event) {
        events.add(event);
        notifyAll();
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
