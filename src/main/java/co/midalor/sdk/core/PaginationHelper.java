package co.midalor.sdk.core;

import co.midalor.sdk.internal.IOperationManager;
import co.midalor.util.logger.RaveLog;

/**
 * A generic helper for enumerating large results. Simple implementation only help to enumerate objects
 * from the container objects by calling a single method. For complex implementations you should call
 * each page individually.
 */
abstract public class PaginationHelper<T> {

    protected static final String TAG = "PaginationHelper";

    public interface PaginationCallback<T> {

        /**
         * Called before the first page (offset 0) is delivered
         */
        void onPaginationStart();

        /**
         * Called after each container has been returned
         *
         * @param offset The offset that was used to retrieve this page
         * @param page   The return page
         */
        void onNextPage(int offset, T page);

        /**
         * Called when traversal has successfully ended i.e. no error caused the
         * traversal to stop.
         */
        void onPaginationFinished();

        /**
         * Called when an error occurs during traversal of a sequence
         */
        void onFailure(String reason);
    }

    private Class<?> containerType;

    /**
     * Creates the helper.
     *
     * @param containerType The expected type that we should be returning
     */
    public PaginationHelper(Class<?> containerType) {
        this.containerType = containerType;
    }

    /**
     * Gets all pages from the container, one page per callback.
     *
     * <p>This method uses {@link #getChunkAtOffset getChunkAtOffset} and {@link #shouldContinue shouldContinue}</p>
     *
     * @param callback The listener to retrieve paged data from
     */
    public void getAllPages(PaginationCallback<T> callback) {
        getPages(callback, 0, true);
    }

    /**
     * Retrieves a single page from the provided container at the given offset.
     *
     * @param startOffset The offset from which to start retrieving objects
     * @param callback    The callback type that will be deferred to
     */
    public void getPagesFromOffset(int startOffset, PaginationCallback<T> callback) {
        getPages(callback, startOffset, false);
    }

    /**
     * Gets pages until {@link #shouldContinue shouldContinue} says to stop
     *
     * @param callback     The callback
     * @param offset       The current offset
     * @param getAllPages  If controller should get all pages or only the requested page
     */
    @SuppressWarnings("unchecked")
    protected void getPages(final PaginationCallback<T> callback, final int offset, final boolean getAllPages) {
        // Each page is requested only after the previous result arrives. Pages therefore reach the
        // callback in order, with at most one request in flight. The next request is issued from
        // inside publishResult, so the chain runs on whatever thread getChunkAtOffset delivers
        // results on.
        getChunkAtOffset(offset, new IOperationManager.IOperationCallback() {
            @Override
            public void publishResult(int operationId, Object data) {
                // A result of the wrong type, including null (isInstance(null) is false), ends
                // traversal through onFailure. Neither onPaginationStart nor onPaginationFinished
                // is called in that case.
                if (containerType.isInstance(data)) {
                    // onPaginationStart fires only for the page at offset 0, so getPagesFromOffset
                    // with a nonzero start never triggers it.
                    if (offset == 0) {
                        // Exceptions thrown by listener code are logged and swallowed so they
                        // cannot stop the traversal or propagate into the operation callback.
                        try {
                            callback.onPaginationStart();
                        } catch (Throwable t) {
                            RaveLog.e(TAG, "Error inside the onPaginationStart callback implemented in " + callback.getClass().getName(), t);
                        }
                    }
                    try {
                        callback.onNextPage(offset, (T) data);
                    } catch (Throwable t) {
                        RaveLog.e(TAG, "Error inside the onNextPage callback implemented in " + callback.getClass().getName(), t);
                    }

                    if (getAllPages) {
                        // The offset advances by the size of the page just delivered, e.g. offset
                        // 40 plus a 20-item page gives 60. If getCount returns 0, the same offset
                        // is requested again unless shouldContinue returns false.
                        int nextOffset = offset + getCount((T) data);
                        // shouldContinue receives the next offset, not the one just fetched.
                        if (shouldContinue(nextOffset, (T) data)) {
                            getPages(callback, nextOffset, getAllPages);
                        } else {
                            safePaginationFinished(callback);
                        }
                    } else {
                        // Single-page mode always finishes after one page, without consulting
                        // shouldContinue.
                        safePaginationFinished(callback);
                    }
                } else {
                    String message = "Container returned doesn't match expected type" + containerType.getName();
                    safePaginationFailed(callback, message);
                }
            }

            @Override
            public void error(int operationId, String error) {
                // The error text is passed through unchanged, and onPaginationFinished is never
                // called after a failure.
                safePaginationFailed(callback, error);
            }

            /**
             * Calls callback.onPaginationFinished(); but catches exceptions
             * @param callback The callback
             */
            private void safePaginationFinished(PaginationCallback<T> callback) {
                try {
                    callback.onPaginationFinished();
                } catch (Throwable t) {
                    RaveLog.e(TAG, "Error inside the onPaginationFinished callback implemented in " + callback.getClass().getName(), t);
                }
            }

            /**
             * Calls callback.onFailure(); but catches exceptions
             * @param callback The callback
             */
            private void safePaginationFailed(PaginationCallback<T> callback, String message) {
                try {
                    callback.onFailure(message);
                } catch (Throwable t) {
                    RaveLog.e(TAG, "Error inside the onPaginationFailed callback implemented in " + callback.getClass().getName(), t);
                }
            }
        });
    }

    /**
     * Returns the count from the current collection. If this does not correctly represent the
     * current container a page could continually be returned for the controller.
     *
     * @param subject The current collection
     * @return The number of objects in its current state.
     */
    protected abstract int getCount(T subject);

    /**
     * Called when a chunk should be retrieved starting at the provided offset
     *
     * @param offset         The offset from which to start retrieval
     * @param operationCallback The callback to notify when the operation has completed
     */
    protected abstract void getChunkAtOffset(int offset, IOperationManager.IOperationCallback operationCallback);

    /**
     * Called when object should determine if it needs to continue
     *
     * @param currentOffset The current offset
     * @param container     The container
     * @return true if traversal should continue, false if not
     */
    protected abstract boolean shouldContinue(int currentOffset, T container);
}
