package co.midalor.sdk.internal.net.action.v2;

/**
 * An action that is stored and sent later when it cannot be sent at once.
 */
public interface IPendingAction {
}
