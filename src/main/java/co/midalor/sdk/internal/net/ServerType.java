/*
 * The server kinds used when registering servers; RAVE is the only one.
 */
package co.midalor.sdk.internal.net;

public enum ServerType {
    RAVE
}
