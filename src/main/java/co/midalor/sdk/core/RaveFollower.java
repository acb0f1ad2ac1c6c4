/*
 * Entry type for following and followers lists, with no declared methods.
 */
package co.midalor.sdk.core;

public interface RaveFollower {
}
