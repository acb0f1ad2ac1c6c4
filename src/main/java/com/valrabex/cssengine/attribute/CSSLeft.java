/*
 * Left offset that, during layout, moves the element's left and right edges in its CSSStyle for
 * absolute and relative positioning; any other positioning leaves the style as is.
 */
package com.valrabex.cssengine.attribute;

import android.view.View;

import com.valrabex.cssengine.style.CSSStyle;

public class CSSLeft extends CSSDimension {
    @Override
    public void adjustLayout(View view, CSSStyle elementStyle) {
        switch (elementStyle.positioning) {
            case CSSPosition.ABSOLUTE:
                // measured from the parent's left edge
                elementStyle.left = (elementStyle.parentLeft + Float.valueOf(unitValue.calcValue(elementStyle.parentRight - elementStyle.parentLeft)).intValue());
                elementStyle.right = elementStyle.left + elementStyle.elementWidth;
                break;
            case CSSPosition.RELATIVE:
                // shifted from the element's own left edge
                elementStyle.left += Float.valueOf(unitValue.calcValue(elementStyle.parentRight - elementStyle.parentLeft)).intValue();
                elementStyle.right = elementStyle.left + elementStyle.elementWidth;
                break;
        }
    }

    @Override
    public CSSLeft clone() {
        CSSLeft newAttribute = new CSSLeft();
        newAttribute.unitValue = unitValue.clone();
        return newAttribute;
    }

}
