package com.telvator.bfglib.backgroundinitialization;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/*
 * Runs queued tasks on a cached pool of threads.
 */
public class ThreadPool
{
    /**
     * Used with TimeUnit.SECONDS, so each wait lasts up to 60 seconds and
     * shutdownAndAwaitTermination can block for up to two minutes in total.
     */
    private static final int TIMEOUT_WAIT_MS = 60;

    private ExecutorService mExecutionPool;

    public ThreadPool()
    {
        mExecutionPool = Executors.newCachedThreadPool();
    }

    ThreadPool(ExecutorService pool)
    {
        mExecutionPool = pool;
    }

    /**
     * @param task task to run on the pool.
     */
    public void queueTask(Runnable task)
    {
        // Throws RejectedExecutionException once shutdownAndAwaitTermination has run, since a
        // shut-down pool refuses new tasks.
        mExecutionPool.submit(task);
    }

    /**
     * Force the service into the termination state - it will finish in-process tasks but reject new ones.
     * BLOCKING CALL
     */
    public void shutdownAndAwaitTermination()
    {
        mExecutionPool.shutdown(); // Disable new tasks from being submitted

        try
        {
            // Wait a while for existing tasks to terminate
            if (!mExecutionPool.awaitTermination(TIMEOUT_WAIT_MS, TimeUnit.SECONDS))
            {
                mExecutionPool.shutdownNow(); // Cancel currently executing tasks

                // Wait a while for tasks to respond to being cancelled
                if (!mExecutionPool.awaitTermination(TIMEOUT_WAIT_MS, TimeUnit.SECONDS))
                {
                    System.err.println("Pool did not terminate");
                }
            }
        }
        catch (InterruptedException ie)
        {
            mExecutionPool.shutdownNow(); // (Re-)Cancel if current thread also interrupted
            Thread.currentThread().interrupt(); // Preserve interrupt status
        }
    }
}
