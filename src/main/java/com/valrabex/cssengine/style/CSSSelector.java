package com.valrabex.cssengine.style;

/**
 * The kind of a simple selector, told by its prefix: "#id", ".class" or a bare type name.
 */
public enum CSSSelector {
    ID("#"),
    CLASS("."),
    TYPE("");

    public final String prefix;

    CSSSelector(String prefix) {
        this.prefix = prefix;
    }

    public static CSSSelector of(String name) {
        for (CSSSelector selector : values()) {
            if (name.startsWith(selector.prefix)) {
                return selector;
            }
        }
        return TYPE;
    }
}
