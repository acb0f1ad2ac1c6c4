/*
 * Wraps a CountDownLatch of one. open() counts it down, opening the gate for good, and further
 * calls change nothing. waitUntilOpen returns at once when open; otherwise it may log and then
 * blocks.
 */
package com.telvator.bfglib.bfgutils;

import java.util.concurrent.CountDownLatch;

/**
 * A one-way gate: callers of waitUntilOpen block until some thread opens it.
 */
public class Gateway {
    private final String mName;
    private final boolean mLogWaits;
    private final CountDownLatch mLatch = new CountDownLatch(1);

    public Gateway(String name) {
        this(name, true);
    }

    public Gateway(String name, boolean logWaits) {
        mName = name;
        mLogWaits = logWaits;
    }

    public void open() {
        mLatch.countDown();
    }

    public boolean isOpen() {
        return mLatch.getCount() == 0;
    }

    public void waitUntilOpen() {
        if (isOpen()) {
            return;
        }
        if (mLogWaits) {
            bfgLog.debug("Gateway", "Waiting for " + mName + " to open");
        }
        boolean interrupted = false;
        // Waiting resumes after an interrupt so the gate is never skipped. The interrupt status is
        // restored afterwards so the caller still sees it.
        while (!isOpen()) {
            try {
                mLatch.await();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
