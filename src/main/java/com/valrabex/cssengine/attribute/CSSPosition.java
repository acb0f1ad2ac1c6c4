/*
 * Parses the CSS position keyword into an integer mode and writes it into the shared CSSStyle
 * during applyTo. CSSTop and CSSRight read style.positioning in adjustLayout to choose between a
 * relative and an absolute offset, so this must be applied before their layout step. It has no
 * measure or layout effect of its own.
 */
package com.valrabex.cssengine.attribute;

import android.view.View;

import com.valrabex.cssengine.ICSSAttribute;
import com.valrabex.cssengine.dimension.CSSMeasureParams;
import com.valrabex.cssengine.style.CSSStyle;

public class CSSPosition implements ICSSAttribute {

    private int positioning;

    /**
     * STATIC is 0, the int default, so a positioning field that was never set already reads as
     * static.
     */
    static final int RELATIVE = 1;
    static final int ABSOLUTE = 2;
    static final int STATIC = 0;

    @Override
    public void applyTo(CSSStyle style, View view) {
        style.positioning = positioning;
    }

    @Override
    public void adjustMeasure(View view, CSSMeasureParams params) {

    }

    @Override
    public void adjustLayout(View view, CSSStyle style) {

    }

    @Override
    public void setupValue(String value) {
        // Matching is case-sensitive; null, "static" and any unknown keyword all fall to STATIC.
        if ("relative".equals(value)) {
            positioning = RELATIVE;
        } else if ("absolute".equals(value)) {
            positioning = ABSOLUTE;
        } else {
            positioning = STATIC;
        }
    }

    @Override
    public String getValue() {
        // Returns the numeric mode, for example "2" for absolute, not the keyword.
        return String.valueOf(positioning);
    }

    @Override
    public ICSSAttribute clone() {
        CSSPosition clone = new CSSPosition();
        clone.positioning = positioning;
        return clone;
    }

    @Override
    public void override(ICSSAttribute attribute) {
        if (attribute instanceof CSSPosition) {
            ((CSSPosition) attribute).positioning = this.positioning;
        }
    }
}
