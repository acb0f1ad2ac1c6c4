package co.midalor.sdk.internal.net.action.v2.pojo;

/**
 * Receives the results of a controller's actions: one public method per action, named after the
 * action class and taking its return class, plus Error taking the error class.
 */
public interface IBaseResponseProcessor {
    void Error(ErrorEntity error, android.os.Bundle bundle);
}
