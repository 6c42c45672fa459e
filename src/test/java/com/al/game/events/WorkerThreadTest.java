package com.al.game.events;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class WorkerThreadTest {

    @After
    public void stopWorkers() {
        WorkerThread.stopAll();
    }

    @Test
    public void aTaskGivenAfterTheWorkerFoundNoneButBeforeItWaitsIsRun() throws Exception {
        WorkerThread worker = WorkerThread.getWorker(0);
        final CountDownLatch ran = new CountDownLatch(1);
        boolean given = false;
        for (long end = System.currentTimeMillis() + 30000; !given && System.currentTimeMillis() < end;) {
            synchronized (worker) {
                // blocked on this lock, it stays where it is while the test holds it
                if (worker.getState() == Thread.State.BLOCKED && worker.getStackTrace()[0].getMethodName().equals("run")) {
                    // it found no task and waits for the lock to go to sleep
                    worker.execute(new Runnable() {
                        public void run() {
                            ran.countDown();
                        }
                    });
                    given = true;
                } else if (worker.getState() == Thread.State.WAITING) {
                    worker.notifyAll(); // wakes it to look again
                }
            }
        }
        assertTrue("caught the worker between its look and its wait", given);
        assertTrue("the task ran", ran.await(2, TimeUnit.SECONDS));
    }
}
