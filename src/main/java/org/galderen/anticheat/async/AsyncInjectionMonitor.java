/*
 * Periodically collects class names from the stack traces of all live threads and passes them,
 * with a set of mod ids, to a callback. A single daemon scheduler thread fires at a fixed rate and
 * only hands each scan to a work-stealing pool, so a slow scan does not hold up the schedule. The
 * running flag is shared by start, stop and scan. stop shuts down both executors, and start
 * creates a new pool after that.
 */
package org.galderen.anticheat.async;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

public class AsyncInjectionMonitor {
    private ExecutorService executor = Executors.newWorkStealingPool();
    private volatile boolean running = false;
    private ScheduledExecutorService scheduler;
    private BiConsumer<Set<String>, Set<String>> onScanResult;

    public void setOnScanResult(BiConsumer<Set<String>, Set<String>> callback) {
        this.onScanResult = callback;
    }

    public void start(long period, TimeUnit unit) {
        // A second start while running does nothing, so only one schedule exists at a time.
        if (running) return;
        running = true;
        // stop() shut the pool down, so a start after it needs a new one.
        if (executor.isShutdown()) executor = Executors.newWorkStealingPool();
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "ADM-Async");
            t.setDaemon(true);
            return t;
        });
        // An initial delay of 0 submits the first scan right away.
        scheduler.scheduleAtFixedRate(() -> executor.execute(this::scan), 0, period, unit);
    }

    public void stop() {
        running = false;
        if (scheduler != null) scheduler.shutdownNow();
        executor.shutdownNow();
    }

    private void scan() {
        // Scans still queued when stop ran return here without doing any work.
        if (!running) return;
        try {
            Set<String> classes = getAllLoadedClasses();
            Set<String> mods = getCurrentModIds();
            if (onScanResult != null) {
                onScanResult.accept(classes, mods);
            }
        } catch (Exception e) {
            org.galderen.anticheat.anticheatmod.LOGGER.warn("[Anticheat] [Async] Scan failed: {}", e.toString());
        }
    }

    private Set<String> getAllLoadedClasses() {
        Set<String> classes = new HashSet<>();
        // Only classes on some thread's current stack are seen, not every loaded class.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement ste : t.getStackTrace()) {
                try {
                    classes.add(ste.getClassName());
                } catch (Throwable ignored) {}
            }
        }
        return classes;
    }

    private Set<String> getCurrentModIds() {
        // Always returns an empty set, so the callback receives no mod ids.
        return new HashSet<>();
    }
}
