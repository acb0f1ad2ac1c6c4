package co.midalor.sdk.internal.core;

/**
 * The followers manager's members for the SDK's own use.
 */
public interface RaveCoreFollowers {
}
