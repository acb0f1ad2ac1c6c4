/*
 * Bottom offset that, during layout, moves the element's bottom and top edges in its CSSStyle for
 * absolute and relative positioning; any other positioning leaves the style as is.
 */
package com.valrabex.cssengine.attribute;

import android.view.View;

import com.valrabex.cssengine.style.CSSStyle;

public class CSSBottom extends CSSDimension {

    @Override
    public void adjustLayout(View view, CSSStyle elementStyle) {
        switch (elementStyle.positioning) {
            case CSSPosition.ABSOLUTE:
                // measured from the parent's bottom edge
                elementStyle.bottom = (elementStyle.parentBottom - Float.valueOf(unitValue.calcValue(elementStyle.parentBottom - elementStyle.parentTop)).intValue());
                elementStyle.top = elementStyle.bottom - elementStyle.elementHeight;
                break;
            case CSSPosition.RELATIVE:
                // shifted from the element's own bottom edge
                elementStyle.bottom -= Float.valueOf(unitValue.calcValue(elementStyle.parentBottom - elementStyle.parentTop)).intValue();
                elementStyle.top = elementStyle.bottom - elementStyle.elementHeight;
                break;
        }
    }

    @Override
    public CSSBottom clone() {
        CSSBottom newAttribute = new CSSBottom();
        newAttribute.unitValue = unitValue.clone();
        return newAttribute;
    }

}
