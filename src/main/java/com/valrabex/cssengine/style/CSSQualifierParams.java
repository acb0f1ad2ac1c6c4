package com.valrabex.cssengine.style;

import java.util.Locale;

/**
 * A selector split into its identifier and state: "#ok:active" gives the id "ok" and the state
 * "active"; without ":" the state is the default one.
 */
public class CSSQualifierParams {
    private static final char STATE_SEPARATOR = ':';

    public final CSSQualifierIdentifier identifier;
    public final String state;

    private CSSQualifierParams(CSSQualifierIdentifier identifier, String state) {
        this.identifier = identifier;
        this.state = state;
    }

    public static CSSQualifierParams parse(String qualifier) {
        String name = qualifier;
        String state = States.Default.stateName;
        int separator = qualifier.indexOf(STATE_SEPARATOR);
        if (separator >= 0) {
            name = qualifier.substring(0, separator);
            state = qualifier.substring(separator + 1).toLowerCase(Locale.US);
        }
        CSSSelector selector = CSSSelector.of(name);
        return new CSSQualifierParams(new CSSQualifierIdentifier(name.substring(selector.prefix.length()), selector), state);
    }
}
