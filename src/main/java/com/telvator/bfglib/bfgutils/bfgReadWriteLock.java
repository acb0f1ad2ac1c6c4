/*
 * Wraps a ReentrantReadWriteLock, so many readers may hold it together while a writer holds it
 * alone. Each lock call must be matched by its unlock on the same thread.
 */
package com.telvator.bfglib.bfgutils;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class bfgReadWriteLock {
    private final ReentrantReadWriteLock mLock = new ReentrantReadWriteLock();

    public void lockRead() {
        mLock.readLock().lock();
    }

    public void unlockRead() {
        mLock.readLock().unlock();
    }

    public void lockWrite() {
        mLock.writeLock().lock();
    }

    public void unlockWrite() {
        mLock.writeLock().unlock();
    }
}
