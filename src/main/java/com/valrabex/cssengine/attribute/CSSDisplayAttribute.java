/*
 * Stores whether display is none, and hides the view by setting it GONE when applied.
 */
package com.valrabex.cssengine.attribute;

import android.view.View;

import com.valrabex.cssengine.ICSSAttribute;
import com.valrabex.cssengine.dimension.CSSMeasureParams;
import com.valrabex.cssengine.style.CSSStyle;

public class CSSDisplayAttribute implements ICSSAttribute {
    private static final String NONE_STR = "none";
    private DisplayTrait displayTrait = DisplayTrait.INVALID;

    public CSSDisplayAttribute() {

    }

    public CSSDisplayAttribute(DisplayTrait displayTrait) {
        this.displayTrait = displayTrait;
    }

    @Override
    public CSSDisplayAttribute clone() {
        return new CSSDisplayAttribute(displayTrait);
    }

    @Override
    public void applyTo(CSSStyle elementStyle, View view) {
        if (null == view) {
            return;
        }
        // Only NONE changes the view; INVALID leaves visibility as it is and never restores
        // VISIBLE on a view hidden earlier.
        switch (displayTrait) {
            case NONE:
                view.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    @Override
    public void adjustLayout(View view, CSSStyle elementStyle) {

    }

    @Override
    public void adjustMeasure(View view, CSSMeasureParams measureParams) {
        ;
    }

    @Override
    public void override(ICSSAttribute newAttribute) {
        // Copies the trait onto another CSSDisplayAttribute; other attribute types are ignored.
        if (newAttribute instanceof CSSDisplayAttribute) {
            ((CSSDisplayAttribute) newAttribute).displayTrait = this.displayTrait;
        }
    }

    @Override
    public void setupValue(String attributeValue) {
        // Only "none", in any letter case, sets NONE; every other value, null included, resets the
        // trait to INVALID.
        if (NONE_STR.equalsIgnoreCase(attributeValue)) {
            displayTrait = DisplayTrait.NONE;
        } else {
            displayTrait = DisplayTrait.INVALID;
        }
    }

    @Override
    public String getValue() {
        // Returns either NONE or INVALID.
        return displayTrait.name();
    }

    /**
     * INVALID covers every display value other than none.
     */
    private enum DisplayTrait {
        NONE, INVALID
    }
}
