package com.valrabex.cssengine.attribute;

/**
 * A property that changes the block's CSSBackground instead of styling the view itself.
 */
public interface CSSBackgroundModifier {

    void setupToBackground(CSSBackground background);
}
