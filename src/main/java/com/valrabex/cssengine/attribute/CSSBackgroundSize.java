/*
 * Parses a background-size value into width and height dimensions and hands them to a
 * CSSBackground through setupToBackground. That call should follow setupValue, because both fields
 * start null.
 */
package com.valrabex.cssengine.attribute;

import android.view.View;

import com.valrabex.cssengine.ICSSAttribute;
import com.valrabex.cssengine.dimension.CSSMeasureParams;
import com.valrabex.cssengine.style.CSSStyle;

public class CSSBackgroundSize implements ICSSAttribute, CSSBackgroundModifier {

    private static final String attributeValueSplitPattern = "\\s+";
    CSSDimension height = null;
    CSSDimension width = null;

    @Override
    public CSSBackgroundSize clone() {
        CSSBackgroundSize newBP = new CSSBackgroundSize();
        // The copy shares the same dimension objects.
        newBP.height = height;
        newBP.width = width;
        return newBP;
    }

    @Override
    public void applyTo(CSSStyle elementStyle, View view) {
    }

    @Override
    public void override(ICSSAttribute newAttribute) {
        // Copies both fields onto another CSSBackgroundSize, nulls included; other attribute types
        // are ignored.
        if (newAttribute instanceof CSSBackgroundSize) {
            CSSBackgroundSize newBP = (CSSBackgroundSize) newAttribute;
            newBP.width = width;
            newBP.height = height;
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
        // Whitespace-only input yields no parts and keeps the old values. For "100px 50%", width
        // is 100px and height is 50%, while "100px" alone makes height the same object as width.
        String[] components = attributeValue.split(attributeValueSplitPattern);
        if (components.length == 0) {
            return;
        }
        width = new CSSDimension();
        width.setupValue(components[0]);
        // height is taken from the second value when present; otherwise it follows width.
        if (components.length > 1) {
            height = new CSSDimension();
            height.setupValue(components[1]);
        } else {
            height = width;
        }
    }

    @Override
    public String getValue() {
        return width + " " + height;
    }

    @Override
    public void setupToBackground(CSSBackground background) {
        if (null == background) {
            return;
        }
        // Width and height are written even when they are still null.
        background.setWidth(width);
        background.setHeight(height);
    }

}
