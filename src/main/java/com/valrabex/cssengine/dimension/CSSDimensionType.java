/*
 * The units a CSS length can carry, each with the suffix written after its number.
 */
package com.valrabex.cssengine.dimension;

public enum CSSDimensionType {
    EXACT("px"),
    PERCENT("%"),
    EM("em"),
    AUTO("auto"),
    UNKNOWN("");

    public final String suffix;

    CSSDimensionType(String suffix) {
        this.suffix = suffix;
    }
}
