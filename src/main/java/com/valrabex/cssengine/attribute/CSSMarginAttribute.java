/*
 * Turns a CSS margin value into Android layout margins for one side or for all four. applyTo asks
 * the MarginType for a four-slot array ordered left, top, right, bottom. Each slot is computed
 * from unitValue against the parent's width for horizontal sides and the parent's height for
 * vertical sides. The non-zero slots are then laid over the view's current MarginLayoutParams, and
 * views whose layout params carry no margins are left untouched.
 */
package com.valrabex.cssengine.attribute;

import android.view.View;
import android.view.ViewGroup;

import com.valrabex.cssengine.ICSSAttribute;
import com.valrabex.cssengine.dimension.CSSUnitValue;
import com.valrabex.cssengine.style.CSSStyle;

public class CSSMarginAttribute extends CSSDimension {

    /**
     * Defaults to All, so an instance made with the no-argument constructor sets every side from
     * the same value.
     */
    protected MarginType marginType = MarginType.All;

    public CSSMarginAttribute() {
    }

    public CSSMarginAttribute(MarginType marginType) {
        this.marginType = marginType;
    }

    @Override
    public CSSMarginAttribute clone() {
        CSSMarginAttribute marginLeftRight = new CSSMarginAttribute(marginType);
        // The copy keeps the same margin side and gets unitValue.clone() rather than this
        // instance's reference.
        marginLeftRight.unitValue = unitValue.clone();
        return marginLeftRight;
    }

    @Override
    public void applyTo(CSSStyle style, View view) {
        if (view != null) {
            ViewGroup.LayoutParams viewLayoutParams = view.getLayoutParams();
            if (viewLayoutParams instanceof ViewGroup.MarginLayoutParams) {
                int[] margins = marginType.getMargins(style, this);
                // Starting from the existing margins lets sides this attribute does not set keep
                // their values: a Left margin of 16 over existing (4,4,4,4) gives (16,4,4,4).
                int[] finalMargins = new int[4];
                ViewGroup.MarginLayoutParams marginLayoutParams = ((ViewGroup.MarginLayoutParams) viewLayoutParams);
                finalMargins[0] = marginLayoutParams.leftMargin;
                finalMargins[1] = marginLayoutParams.topMargin;
                finalMargins[2] = marginLayoutParams.rightMargin;
                finalMargins[3] = marginLayoutParams.bottomMargin;

                MarginType.merge(margins, finalMargins);
                // setMargins takes left, top, right, bottom, which matches the slot order used
                // throughout.
                marginLayoutParams.setMargins(finalMargins[0], finalMargins[1], finalMargins[2], finalMargins[3]);
            }
        }
    }

    @Override
    public void override(ICSSAttribute attribute) {
        // After the base class handles the dimension, the side is copied too, so the target
        // attribute applies the value to this same side.
        super.override(attribute);
        if (attribute instanceof CSSMarginAttribute) {
            ((CSSMarginAttribute) attribute).marginType = marginType;
        }
    }

    /**
     * Each side constant fills only its own slot of a new zero array: slot 0 is left, 1 top, 2
     * right and 3 bottom.
     */
    public enum MarginType {
        Left {
            @Override
            public int[] getMargins(CSSStyle style, CSSMarginAttribute marginLeftAttribute) {
                int[] margins = new int[4];
                // Horizontal margins are resolved against the parent width, parentRight minus
                // parentLeft.
                margins[0] = getValue(marginLeftAttribute.unitValue, style.parentRight - style.parentLeft);
                return margins;
            }
        }, Right {
            @Override
            public int[] getMargins(CSSStyle style, CSSMarginAttribute marginLeftAttribute) {
                int[] margins = new int[4];
                margins[2] = getValue(marginLeftAttribute.unitValue, style.parentRight - style.parentLeft);
                return margins;
            }
        }, Top {
            @Override
            public int[] getMargins(CSSStyle style, CSSMarginAttribute marginLeftAttribute) {
                int[] margins = new int[4];
                // Vertical margins are resolved against the parent height, parentBottom minus
                // parentTop.
                margins[1] = getValue(marginLeftAttribute.unitValue, style.parentBottom - style.parentTop);
                return margins;
            }
        }, Bottom {
            @Override
            public int[] getMargins(CSSStyle style, CSSMarginAttribute marginLeftAttribute) {
                int[] margins = new int[4];
                margins[3] = getValue(marginLeftAttribute.unitValue, style.parentBottom - style.parentTop);
                return margins;
            }
        }, All {
            @Override
            public int[] getMargins(CSSStyle style, CSSMarginAttribute marginLeftAttribute) {
                // Builds the four single-side arrays and merges them; since each fills a different
                // slot, the result holds all four values.
                int[] margins = Left.getMargins(style, marginLeftAttribute);
                margins = merge(Right.getMargins(style, marginLeftAttribute), margins);
                margins = merge(Top.getMargins(style, marginLeftAttribute), margins);
                return merge(Bottom.getMargins(style, marginLeftAttribute), margins);
            }

        };

        public abstract int[] getMargins(CSSStyle style, CSSMarginAttribute marginLeftAttribute);

        int getValue(CSSUnitValue attribute, int parentSize) {
            // The cast truncates the float toward zero, so 12.9 becomes 12.
            return (int) attribute.calcValue(parentSize);
        }

        /**
         * Copies only the non-zero entries of from into to, changing to in place and returning it;
         * a computed margin of 0 therefore never replaces an existing value.
         */
        protected static int[] merge(int[] from, int[] to) {
            for (int i = 0; i < from.length; i++) {
                if (from[i] != 0) {
                    to[i] = from[i];
                }
            }
            return to;
        }
    }
}
