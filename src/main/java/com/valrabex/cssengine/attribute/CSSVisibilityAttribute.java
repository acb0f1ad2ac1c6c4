/*
 * Parses a visibility keyword into a three-state trait and applies it to the view's Android
 * visibility. setupValue fills the trait and applyTo acts on it, while clone, override and the
 * constructor carry it between instances. The measure and layout hooks do nothing.
 */
package com.valrabex.cssengine.attribute;

import android.view.View;

import com.valrabex.cssengine.ICSSAttribute;
import com.valrabex.cssengine.dimension.CSSMeasureParams;
import com.valrabex.cssengine.style.CSSStyle;

public class CSSVisibilityAttribute implements ICSSAttribute {

    /**
     * Stays INVALID until setupValue recognises a keyword, and applyTo does nothing for INVALID.
     */
    private VisibilityTrait visibilityTrait = VisibilityTrait.INVALID;

    private static final String HIDDEN_STR = "hidden";
    private static final String VISIBLE_STR = "visible";

    public CSSVisibilityAttribute() {
    }

    public CSSVisibilityAttribute(VisibilityTrait visibilityTrait) {
        this.visibilityTrait = visibilityTrait;
    }

    @Override
    public CSSVisibilityAttribute clone() {
        return new CSSVisibilityAttribute(visibilityTrait);
    }

    @Override
    public void override(ICSSAttribute attribute) {
        if (attribute instanceof CSSVisibilityAttribute) {
            ((CSSVisibilityAttribute) attribute).visibilityTrait = visibilityTrait;
        }
    }

    @Override
    public void adjustMeasure(View view, CSSMeasureParams params) {

    }

    @Override
    public void applyTo(CSSStyle style, View view) {
        if (view != null) {
            switch (visibilityTrait) {
                case HIDDEN:
                    // Hidden maps to INVISIBLE rather than GONE, so the view keeps its space in
                    // layout but is not drawn.
                    view.setVisibility(View.INVISIBLE);
                    break;

                case VISIBLE:
                    view.setVisibility(View.VISIBLE);
                    break;

                // INVALID leaves whatever visibility the view already had.
                default:
                    break;
            }
        }
    }

    @Override
    public void adjustLayout(View view, CSSStyle style) {

    }

    @Override
    public void setupValue(String value) {
        // Case is ignored, so "HIDDEN" and "Hidden" both match; null or unknown text resets the
        // trait to INVALID.
        if (HIDDEN_STR.equalsIgnoreCase(value)) {
            visibilityTrait = VisibilityTrait.HIDDEN;
        } else if (VISIBLE_STR.equalsIgnoreCase(value)) {
            visibilityTrait = VisibilityTrait.VISIBLE;
        } else {
            visibilityTrait = VisibilityTrait.INVALID;
        }
    }

    @Override
    public String getValue() {
        // Returns the enum name, for example "HIDDEN", not the original keyword.
        return visibilityTrait.name();
    }

    enum VisibilityTrait {HIDDEN, VISIBLE, INVALID}
}
