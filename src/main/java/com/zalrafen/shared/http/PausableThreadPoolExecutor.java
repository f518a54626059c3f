package com.zalrafen.shared.http;

import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A ThreadPoolExecutor that can be paused: while paused, queued tasks stay queued and a worker
 * that picks one up waits before running it; resume lets them all go. Pause and resume may be
 * called at any time, also before any task was queued.
 */
public class PausableThreadPoolExecutor extends ThreadPoolExecutor {

    private final ReentrantLock pauseLock = new ReentrantLock();
    private final Condition unpaused = pauseLock.newCondition();
    /**
     * Guarded by pauseLock. Reading and writing it under the same lock as await and signalAll
     * means a resume cannot slip in between the check and the wait.
     */
    private boolean isPaused;

    private PausableThreadPoolExecutor(int corePoolSize, int maximumPoolSize, BlockingDeque<Runnable> workQueue) {
        // Idle threads above corePoolSize end after 60 seconds. Extra threads only start when the
        // deque refuses a task, so an unbounded deque never goes past corePoolSize.
        super(corePoolSize, maximumPoolSize, 60, TimeUnit.SECONDS, workQueue);
    }

    /**
     * The given queue is the executor's work queue, so its size is the number of waiting tasks.
     */
    public static PausableThreadPoolExecutor createExecutor(int corePoolSize, int maximumPoolSize, BlockingDeque<Runnable> workQueue) {
        return new PausableThreadPoolExecutor(corePoolSize, maximumPoolSize, workQueue);
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);
        pauseLock.lock();
        try {
            // A loop, not an if: it covers spurious wakeups and a pause that comes again before
            // this worker wakes.
            while (isPaused) {
                unpaused.await();
            }
        } catch (InterruptedException ie) {
            // shutdownNow interrupts a waiting worker; keep the flag so the task sees it
            t.interrupt();
        } finally {
            pauseLock.unlock();
        }
    }

    public void pause() {
        pauseLock.lock();
        try {
            isPaused = true;
        } finally {
            pauseLock.unlock();
        }
    }

    public void resume() {
        pauseLock.lock();
        try {
            isPaused = false;
            // signalAll rather than signal, since every waiting worker holds a task of its own.
            unpaused.signalAll();
        } finally {
            pauseLock.unlock();
        }
    }
}
