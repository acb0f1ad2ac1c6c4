/*
 * Entry type for a friends list, declaring no methods.
 */
package co.midalor.sdk.core;

public interface RaveFriend {
}
