/*
 * Shifts an element's horizontal box in CSSStyle by a right offset resolved against the parent
 * width. Left is recomputed from right, so elementWidth stays fixed. Static positioning leaves the
 * box unchanged.
 */
package com.valrabex.cssengine.attribute;

import android.view.View;

import com.valrabex.cssengine.style.CSSStyle;

public class CSSRight extends CSSDimension {
    @Override
    public void adjustLayout(View view, CSSStyle style) {
        switch (style.positioning) {
            case CSSPosition.RELATIVE:
                // Relative moves the box left from where layout placed it: with right 300 and an
                // offset of 20, right becomes 280.
                style.right -=
                        Float.valueOf(unitValue.calcValue(style.parentRight - style.parentLeft)).intValue();
                style.left = style.right - style.elementWidth;
                break;

            case CSSPosition.ABSOLUTE:
                // Absolute measures from the parent's right edge: with parentRight 400 and an
                // offset of 20, right is 380, and a width of 100 gives left 280.
                style.right = style.parentRight - Float.valueOf(unitValue.calcValue(style.parentRight - style.parentLeft))
                        .intValue();
                style.left = style.right - style.elementWidth;
                break;
        }
    }

    @Override
    public CSSRight clone() {
        CSSRight cssRight = new CSSRight();
        cssRight.unitValue = unitValue.clone();
        return cssRight;
    }
}
