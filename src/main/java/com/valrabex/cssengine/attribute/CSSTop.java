/*
 * Moves an element's vertical box in CSSStyle by a top offset resolved against the parent height.
 * Bottom is recomputed from top, so elementHeight stays the same. Static positioning leaves the
 * box as it is.
 */
package com.valrabex.cssengine.attribute;

import android.view.View;

import com.valrabex.cssengine.style.CSSStyle;

public class CSSTop extends CSSDimension {

    @Override
    public void adjustLayout(View view, CSSStyle style) {
        switch (style.positioning) {
            case CSSPosition.RELATIVE:
                // Relative pushes the box down from its laid-out position: top 50 with an offset
                // of 10 becomes 60.
                style.top +=
                        Float.valueOf(unitValue.calcValue(style.parentBottom - style.parentTop)).intValue();
                style.bottom = style.top + style.elementHeight;
                break;

            case CSSPosition.ABSOLUTE:
                // Absolute counts from parentTop: with parentTop 100 and an offset of 10, top is
                // 110, and a height of 40 gives bottom 150.
                style.top = style.parentTop + Float.valueOf(unitValue.calcValue(
                        style.parentBottom - style.parentTop)).intValue();
                style.bottom = style.top + style.elementHeight;
                break;
        }
    }

    @Override
    public CSSTop clone() {
        CSSTop cssTop = new CSSTop();
        cssTop.unitValue = unitValue.clone();
        return cssTop;
    }
}
