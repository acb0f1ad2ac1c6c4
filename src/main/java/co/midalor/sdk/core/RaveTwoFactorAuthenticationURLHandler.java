/*
 * A URL handler: a check for whether a URL is handled, and the handling itself.
 */
package co.midalor.sdk.core;

public interface RaveTwoFactorAuthenticationURLHandler {
    boolean canHandleURL(String url);

    void handleUrl(String url);
}
