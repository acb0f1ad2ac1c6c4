/*
 * A locale given as an identifier together with its language and region parts.
 */
package co.midalor.sdk.core;

public interface RaveLocale {
    String getIdentifier();

    String getLanguage();

    String getRegion();
}
