/*
 * Turns a property name from a parsed rule into a fresh, empty attribute, which the caller then
 * fills with setupValue. The match is exact and case-sensitive, so "Color" or " color" give null
 * like any unsupported property, and callers must skip null. Each non-null result is a new object,
 * so no two rules share attribute state.
 */
package com.valrabex.cssengine;

import com.valrabex.cssengine.attribute.CSSBackground;
import com.valrabex.cssengine.attribute.CSSBackgroundPosition;
import com.valrabex.cssengine.attribute.CSSBackgroundRepeat;
import com.valrabex.cssengine.attribute.CSSBackgroundSize;
import com.valrabex.cssengine.attribute.CSSBottom;
import com.valrabex.cssengine.attribute.CSSDisplayAttribute;
import com.valrabex.cssengine.attribute.CSSFontStyle;
import com.valrabex.cssengine.attribute.CSSLeft;
import com.valrabex.cssengine.attribute.CSSMarginAttribute;
import com.valrabex.cssengine.attribute.CSSPosition;
import com.valrabex.cssengine.attribute.CSSRight;
import com.valrabex.cssengine.attribute.CSSTextAlign;
import com.valrabex.cssengine.attribute.CSSTop;
import com.valrabex.cssengine.attribute.CSSVisibilityAttribute;
import com.valrabex.cssengine.attribute.CSSWidth;
import com.valrabex.cssengine.attribute.CssColor;

/**
 * Maps a CSS property name to a new attribute; unknown names give null.
 */
public final class CSSAttributeFactory {

    /**
     * A null name throws NullPointerException, because a switch on a String calls its hashCode.
     */
    public static ICSSAttribute createAttribute(String name) {
        switch (name) {
            case "color":
                return new CssColor();
            // background builds the CSSBackground that modifier properties such as
            // background-repeat later change.
            case "background":
                return new CSSBackground();
            case "background-position":
                return new CSSBackgroundPosition();
            case "background-size":
                return new CSSBackgroundSize();
            case "background-repeat":
                return new CSSBackgroundRepeat();
            case "display":
                return new CSSDisplayAttribute();
            case "visibility":
                return new CSSVisibilityAttribute();
            case "font-style":
                return new CSSFontStyle();
            case "text-align":
                return new CSSTextAlign();
            case "position":
                return new CSSPosition();
            case "left":
                return new CSSLeft();
            case "top":
                return new CSSTop();
            case "right":
                return new CSSRight();
            case "bottom":
                return new CSSBottom();
            // The plain form and the four side forms all build the same class; the MarginType says
            // which sides the value sets, e.g. "margin-left" builds a Left margin.
            case "margin":
                return new CSSMarginAttribute(CSSMarginAttribute.MarginType.All);
            case "margin-left":
                return new CSSMarginAttribute(CSSMarginAttribute.MarginType.Left);
            case "margin-top":
                return new CSSMarginAttribute(CSSMarginAttribute.MarginType.Top);
            case "margin-right":
                return new CSSMarginAttribute(CSSMarginAttribute.MarginType.Right);
            case "margin-bottom":
                return new CSSMarginAttribute(CSSMarginAttribute.MarginType.Bottom);
            case "width":
                return new CSSWidth();
            // Names with no case here, such as "height" or "padding", end here.
            default:
                return null;
        }
    }
}
