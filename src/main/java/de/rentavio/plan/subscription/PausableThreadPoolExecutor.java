/*
 * Runs requests one at a time on a single worker, behind a gate that pause closes and resume
 * opens. The gate is checked in beforeExecute, so a task that is already running when pause is
 * called still finishes. The worker then blocks before its next task until resume signals it.
 */
package de.rentavio.plan.subscription;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One worker thread that runs requests in the order they came. While paused, requests wait in the
 * queue; resume releases them.
 */
class PausableThreadPoolExecutor extends ThreadPoolExecutor {
    private final ReentrantLock pauseLock = new ReentrantLock();
    private final Condition unpaused = pauseLock.newCondition();
    private boolean isPaused;

    PausableThreadPoolExecutor() {
        // One thread and an unbounded queue mean tasks never overlap and none is refused for lack
        // of room.
        super(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
    }

    @Override
    protected void beforeExecute(final Thread thread, final Runnable runnable) {
        super.beforeExecute(thread, runnable);
        pauseLock.lock();
        try {
            while (isPaused) {
                unpaused.await();
            }
        } catch (final InterruptedException exception) {
            // Restoring the interrupt flag lets the task and the pool see it, and the task then
            // runs even though the gate is still closed.
            thread.interrupt();
        } finally {
            pauseLock.unlock();
        }
    }

    void pause() {
        pauseLock.lock();
        try {
            isPaused = true;
        } finally {
            pauseLock.unlock();
        }
    }

    void resume() {
        pauseLock.lock();
        try {
            isPaused = false;
            unpaused.signalAll();
        } finally {
            pauseLock.unlock();
        }
    }
}
