/*
 * Keeps a Typeface style constant parsed from italic, normal or bold, and applies it to text views
 * on top of their current typeface.
 */
package com.valrabex.cssengine.attribute;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import com.valrabex.cssengine.ICSSAttribute;
import com.valrabex.cssengine.dimension.CSSMeasureParams;
import com.valrabex.cssengine.style.CSSStyle;

public class CSSFontStyle implements ICSSAttribute, ICSSInheritableAttribute {
    /**
     * Starts as NORMAL, so applying an instance that never parsed a value gives the plain style.
     */
    int style = Typeface.NORMAL;

    @Override
    public void adjustLayout(View view, CSSStyle elementStyle) {
        ;
    }

    @Override
    public void adjustMeasure(View view, CSSMeasureParams measureParams) {
        ;
    }

    @Override
    public void applyTo(CSSStyle elementStyle, View view) {
        //TextView设置正体斜体
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            // Passes the paint's current typeface, so the font family is kept and only the style
            // changes; views that are not TextViews are ignored.
            tv.setTypeface(tv.getPaint().getTypeface(), style);
        }
    }

    @Override
    public void setupValue(String attributeValue) {
        // Matching is case-sensitive, and each value replaces the previous style, so bold then
        // italic leaves ITALIC alone; unknown values keep the current style.
        if ("italic".equals(attributeValue)) {
            style = Typeface.ITALIC;
        } else if ("normal".equals(attributeValue)) {
            style = Typeface.NORMAL;
        } else if ("bold".equals(attributeValue)) {
            style = Typeface.BOLD;
        }
    }

    @Override
    public String getValue() {
        // Returns the Typeface constant as text, for example "2" for ITALIC.
        return String.valueOf(style);
    }

    @Override
    public ICSSAttribute clone() {
        CSSFontStyle clone = new CSSFontStyle();
        clone.style = this.style;
        return clone;
    }

    @Override
    public void override(ICSSAttribute newAttribute) {
        if (newAttribute instanceof CSSFontStyle) {
            CSSFontStyle newFontStyle = (CSSFontStyle) newAttribute;
            newFontStyle.style = style;
        }
    }

}
