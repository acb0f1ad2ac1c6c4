/*
 * Pairs a name with a CSSSelector as a value key whose final fields never change after
 * construction. equals and hashCode are both built on the two fields, so equal identifiers can be
 * used interchangeably as map keys.
 */
package com.valrabex.cssengine.style;

public class CSSQualifierIdentifier {

    public final String name;
    public final CSSSelector selector;

    public CSSQualifierIdentifier(String name, CSSSelector selector) {
        this.name = name;
        this.selector = selector;
    }

    /**
     * A null source gives the empty name with CSSSelector.TYPE instead of failing.
     */
    public CSSQualifierIdentifier(CSSQualifierIdentifier source) {
        if (source == null) {
            this.name = "";
            this.selector = CSSSelector.TYPE;
        } else {
            this.name = source.name;
            this.selector = source.selector;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CSSQualifierIdentifier that = (CSSQualifierIdentifier) o;

        // Two null names count as equal, and selectors are compared by reference.
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        return selector == that.selector;

    }

    @Override
    public int hashCode() {
        // A null name contributes 0; the selector's hash is then mixed in with the usual factor
        // 31.
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (selector != null ? selector.hashCode() : 0);
        return result;
    }
}
