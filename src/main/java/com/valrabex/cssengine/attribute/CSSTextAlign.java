/*
 * Maps a text-align keyword to an Android Gravity value and sets it on TextViews in applyTo; other
 * views are ignored. It implements ICSSInheritableAttribute, and clone and override copy the
 * gravity to another instance.
 */
package com.valrabex.cssengine.attribute;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.valrabex.cssengine.ICSSAttribute;
import com.valrabex.cssengine.dimension.CSSMeasureParams;
import com.valrabex.cssengine.style.CSSStyle;

public class CSSTextAlign implements ICSSAttribute, ICSSInheritableAttribute {

    /**
     * Stays centered until a recognised keyword arrives.
     */
    private int alignment = Gravity.CENTER;

    @Override
    public void applyTo(CSSStyle style, View view) {
        if (view instanceof TextView) {
            ((TextView) view).setGravity(alignment);
        }
    }

    @Override
    public void adjustMeasure(View view, CSSMeasureParams params) {
        // nothing here
    }

    @Override
    public void adjustLayout(View view, CSSStyle style) {
        // nothing here
    }

    @Override
    public void setupValue(String value) {
        // Only left, right and center are recognised, case-sensitively; any other value, including
        // null, keeps the previous alignment rather than resetting it.
        if ("left".equals(value)) {
            // Gravity.LEFT and Gravity.RIGHT are absolute sides, not START and END, so they do not
            // flip in right-to-left layouts.
            alignment = Gravity.LEFT;
        } else if ("right".equals(value)) {
            alignment = Gravity.RIGHT;
        } else if ("center".equals(value)) {
            alignment = Gravity.CENTER;
        }
    }

    @Override
    public String getValue() {
        return null;
    }

    @Override
    public ICSSAttribute clone() {
        final CSSTextAlign textAlign = new CSSTextAlign();
        textAlign.alignment = alignment;
        return textAlign;
    }

    @Override
    public void override(ICSSAttribute attribute) {
        // override writes this instance's alignment into the given attribute.
        if (attribute instanceof CSSTextAlign) {
            ((CSSTextAlign) attribute).alignment = alignment;
        }
    }
}
