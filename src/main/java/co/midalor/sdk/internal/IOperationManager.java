package co.midalor.sdk.internal;

/**
 * Reports the outcome of a network operation to the callback set for it.
 */
public interface IOperationManager {

    interface IOperationCallback {
        void publishResult(int operationId, Object result);

        /**
         * @param errorCode the server's error code, or 3 when the server could not be reached
         */
        void error(int errorCode, String errorDescription);
    }

    void publishOperationResult(int actionId, Object result);

    void publishError(int actionId, String errorMessage);
}
