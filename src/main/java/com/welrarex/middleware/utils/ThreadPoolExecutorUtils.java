/*
 * Holds three process-wide executors built when the class loads: one serial thread for core work,
 * a cached pool that grows as needed, and one thread for repeating schedules. Every thread comes
 * from daemonFactory, so none of them keeps the JVM alive. No method here shuts the executors
 * down.
 */
package com.welrarex.middleware.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPoolExecutorUtils {

    // Core work runs in order on one thread; other work gets its own threads, so a task there may
    // wait on another task started there.
    private static final ExecutorService CORE = Executors.newSingleThreadExecutor(daemonFactory("mw-core"));
    private static final ExecutorService OTHER = Executors.newCachedThreadPool(daemonFactory("mw-other"));
    /**
     * One scheduler thread runs every periodic task, so a slow task delays the next runs of all
     * the others.
     */
    private static final ScheduledExecutorService SCHEDULER =
            Executors.newSingleThreadScheduledExecutor(daemonFactory("mw-scheduled"));

    public static void executeOnCore(Runnable runnable) {
        CORE.execute(runnable);
    }

    public static void executeOnOther(Runnable runnable) {
        OTHER.execute(runnable);
    }

    public static ScheduledFuture<?> scheduleAtFixedRate(Runnable runnable, long initialDelay, long period, TimeUnit unit) {
        return SCHEDULER.scheduleAtFixedRate(runnable, initialDelay, period, unit);
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupt ends the sleep early, and the method then returns normally.
            e.printStackTrace();
        }
    }

    private static ThreadFactory daemonFactory(final String name) {
        // Each factory has its own counter, so thread names count up separately per pool, for
        // example mw-core-1, mw-other-1 and mw-other-2.
        final AtomicInteger count = new AtomicInteger();
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, name + "-" + count.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        };
    }
}
