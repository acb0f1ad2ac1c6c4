/*
 * Parses a background-position value into x and y dimensions and hands them to a CSSBackground
 * through setupToBackground. setupValue must run first; until then both fields are null, and
 * setupToBackground writes those nulls.
 */
package com.valrabex.cssengine.attribute;

import android.view.View;

import com.valrabex.cssengine.ICSSAttribute;
import com.valrabex.cssengine.dimension.CSSDimensionType;
import com.valrabex.cssengine.dimension.CSSMeasureParams;
import com.valrabex.cssengine.style.CSSStyle;

public class CSSBackgroundPosition implements ICSSAttribute, CSSBackgroundModifier {

    private static final String fiftyStr = "50%";
    private static final String attributeValueSplitPattern = "\\s+";
    CSSDimension x = null;
    CSSDimension y = null;

    @Override
    public CSSBackgroundPosition clone() {
        CSSBackgroundPosition newBP = new CSSBackgroundPosition();
        // The copy shares the same x and y objects.
        newBP.x = x;
        newBP.y = y;
        return newBP;
    }

    @Override
    public void applyTo(CSSStyle elementStyle, View view) {
    }

    @Override
    public void override(ICSSAttribute newAttribute) {
        if (newAttribute instanceof CSSBackgroundPosition) {
            CSSBackgroundPosition newBP = (CSSBackgroundPosition) newAttribute;
            newBP.x = x;
            newBP.y = y;
        }
    }

    @Override
    public void adjustLayout(View view, CSSStyle elementStyle) {
        ;
    }

    @Override
    public void adjustMeasure(View view, CSSMeasureParams measureParams) {
        ;
    }

    @Override
    public void setupValue(String attributeValue) {
        // Whitespace-only input splits into no parts and leaves x and y untouched; any parts
        // beyond the second are ignored.
        String[] components = attributeValue.split(attributeValueSplitPattern);
        if (components.length == 0) {
            return;
        }
        x = new CSSDimension();
        x.setupValue(components[0]);
        y = null;
        if (components.length > 1) {
            y = new CSSDimension();
            y.setupValue(components[1]);
        }
        // y is reset first, so a single-value call does not keep the y from an earlier
        // two-value call.
        if (y == null) {
            // With a single value, a percent or keyword x gets a y of 50%, so "left" gives 0% and
            // 50%. A non-percent x such as 10px makes y the same object as x.
            if (x.unitValue.unitType == CSSDimensionType.PERCENT) {
                y = new CSSDimension();
                y.setupValue(fiftyStr);
            } else {
                y = x;
            }
        }
    }

    @Override
    public String getValue() {
        return x + " " + y;
    }

    @Override
    public void setupToBackground(CSSBackground background) {
        if (null == background) {
            return;
        }
        // x and y are written even when they are still null.
        background.setPositionX(x);
        background.setPositionY(y);

    }
}
