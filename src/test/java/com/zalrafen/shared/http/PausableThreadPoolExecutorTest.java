/*
 * Checks that a paused executor runs none of the tasks handed to it while paused, and runs all of
 * them once resumed.
 */
package com.zalrafen.shared.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * ServerAPIManager creates the authenticated executor paused: calls queued before the tokens are
 * set must wait and then run on resume.
 */
public class PausableThreadPoolExecutorTest {

    @Test
    public void pausedExecutorHoldsTasksUntilResumed() throws Exception {
        LinkedBlockingDeque<Runnable> queue = new LinkedBlockingDeque<>();
        // One core and one maximum thread, so the first task goes straight to the single worker
        // and the second has to wait in the queue.
        PausableThreadPoolExecutor executor = PausableThreadPoolExecutor.createExecutor(1, 1, queue);
        executor.pause();
        CountDownLatch ran = new CountDownLatch(2);
        executor.execute(ran::countDown);
        executor.execute(ran::countDown);
        // A false return after 300 ms means the latch never reached zero, and a count still at 2
        // shows that neither task ran.
        assertFalse(ran.await(300, TimeUnit.MILLISECONDS));
        assertEquals(2, ran.getCount());
        // Only the second task is queued; the first is held by the worker.
        assertEquals(1, executor.getQueue().size());

        executor.resume();
        // After resume both tasks count down.
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        executor.shutdownNow();
    }
}
