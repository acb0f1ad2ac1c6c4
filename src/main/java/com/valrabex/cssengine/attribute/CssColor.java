/*
 * Resolves a CSS color value to an ARGB int and sets it as the text color of TextViews in applyTo;
 * other views are ignored. setupValue looks the value up in ColorUtils.sColorNameMap first and
 * falls back to Android's Color.parseColor. clone and override copy the int to another instance.
 */
package com.valrabex.cssengine.attribute;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.valrabex.cssengine.ICSSAttribute;
import com.valrabex.cssengine.dimension.CSSMeasureParams;
import com.valrabex.cssengine.style.CSSStyle;
import com.valrabex.cssengine.util.ColorUtils;

import java.util.Locale;

public class CssColor implements ICSSAttribute, ICSSInheritableAttribute {

    int color;

    @Override
    public void applyTo(CSSStyle style, View view) {
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(color);
        }
    }

    @Override
    public void adjustMeasure(View view, CSSMeasureParams params) {
        //nothing here
    }

    @Override
    public void adjustLayout(View view, CSSStyle style) {
        //nothing here
    }

    @Override
    public void setupValue(String value) {
        // Null or empty input, and any value that neither lookup accepts, yields opaque white
        // (0xFFFFFFFF).
        if (TextUtils.isEmpty(value)) {
            color = 0xFFFFFFFF;
        } else {
            // Lowercasing with Locale.US keeps the lookup key stable on devices whose default
            // locale changes letter case differently, such as Turkish.
            final Integer possibleColor = ColorUtils.sColorNameMap.get(value.toLowerCase(Locale.US));
            if (possibleColor == null) {
                try {
                    // parseColor throws IllegalArgumentException for text it cannot read, and the
                    // catch turns that into the white default; the raw value is passed here, not
                    // the lowercased one.
                    color = Color.parseColor(value);
                } catch (IllegalArgumentException e) {
                    color = 0xFFFFFFFF;
                }
            } else {
                color = possibleColor;
            }
        }
    }

    @Override
    public String getValue() {
        // Returns the signed decimal int, so opaque white reads as "-1".
        return String.valueOf(color);
    }

    @Override
    public ICSSAttribute clone() {
        final CssColor cssColor = new CssColor();
        cssColor.color = color;
        return cssColor;
    }

    @Override
    public void override(ICSSAttribute attribute) {
        if (attribute instanceof CssColor) {
            ((CssColor) attribute).color = color;
        }
    }
}
