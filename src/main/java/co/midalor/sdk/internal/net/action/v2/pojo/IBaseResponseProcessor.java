package co.midalor.sdk.internal.net.action.v2.pojo;

/**
 * Receives the results of a controller's actions: one public method per action, named after the
 * action class and taking its return class (and optionally the result Bundle), plus Error.
 */
public interface IBaseResponseProcessor {
    void Error(ErrorEntity error);
}
