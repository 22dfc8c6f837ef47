package ru.soldavik.cerberus.client;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Runs login work on two fixed pools of named daemon threads: a single-thread pool with room for 8
 * queued tasks, and a two-thread pool with room for 2. Because of AbortPolicy, submitting to a
 * full queue throws RejectedExecutionException instead of blocking. close() interrupts running
 * tasks and discards queued ones in both pools.
 */
final class LoginWorkers implements AutoCloseable {
    private final ThreadPoolExecutor local = pool("Cerberus-client-key", 1, 8);
    private final ThreadPoolExecutor remote = pool("Cerberus-client-Microsoft", 2, 2);

    private static ThreadPoolExecutor pool(String name, int poolSize, int queueCapacity) {
        return new ThreadPoolExecutor(poolSize, poolSize, 0, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(queueCapacity), runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        }, new ThreadPoolExecutor.AbortPolicy());
    }

    Future<?> submit(boolean useRemote, BooleanSupplier condition, Runnable runnable) {
        ThreadPoolExecutor executor = useRemote ? remote : local;
        FutureTask<Void> task = new FutureTask<>(() -> {
            // The condition is evaluated when the task starts, not when it is submitted, so work
            // that went stale while queued is skipped.
            if (condition.getAsBoolean() && !Thread.currentThread().isInterrupted()) runnable.run();
            return null;
        }) {
            @Override
            protected void done() {
                // A cancelled task still sits in the bounded queue until it is removed; removing
                // it frees the slot for new submissions.
                if (isCancelled()) executor.remove(this);
            }
        };
        executor.execute(task);
        return task;
    }

    @Override
    public void close() {
        local.shutdownNow();
        remote.shutdownNow();
    }
}
