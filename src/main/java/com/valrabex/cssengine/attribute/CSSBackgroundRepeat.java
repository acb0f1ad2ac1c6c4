/*
 * Stores the background-repeat keyword as a TileMode, starting from CSSBackground's default. It
 * hands the mode to a CSSBackground when asked and does nothing itself to views, measures or
 * layout.
 */
package com.valrabex.cssengine.attribute;

import android.view.View;

import com.valrabex.cssengine.ICSSAttribute;
import com.valrabex.cssengine.dimension.CSSMeasureParams;
import com.valrabex.cssengine.style.CSSStyle;

/**
 * Holds background-repeat; the tile mode reaches a CSSBackground through setupToBackground.
 */
public class CSSBackgroundRepeat implements ICSSAttribute, CSSBackgroundModifier {

    public enum TileMode {
        /**
         * cssName is the keyword matched in setupValue and returned by getValue.
         */
        Repeat("repeat"), RepeatX("repeat-x"), RepeatY("repeat-y"), NoRepeat("no-repeat"), Fill("fill");

        private final String cssName;

        TileMode(String cssName) {
            this.cssName = cssName;
        }
    }

    private TileMode tileMode = CSSBackground.TILE_MODE_DEFAULT_VALUE;

    @Override
    public void setupValue(String value) {
        // The match ignores case, e.g. "Repeat-X" gives RepeatX; a value matching no keyword
        // leaves the current mode unchanged.
        for (TileMode mode : TileMode.values()) {
            if (mode.cssName.equalsIgnoreCase(value)) {
                tileMode = mode;
            }
        }
    }

    @Override
    public String getValue() {
        return tileMode.cssName;
    }

    @Override
    public void setupToBackground(CSSBackground background) {
        if (background != null) {
            background.setTileMode(tileMode);
        }
    }

    @Override
    public CSSBackgroundRepeat clone() {
        // Copying the enum reference is enough, since TileMode values are shared constants.
        CSSBackgroundRepeat repeat = new CSSBackgroundRepeat();
        repeat.tileMode = tileMode;
        return repeat;
    }

    @Override
    public void override(ICSSAttribute attribute) {
        // The mode is copied onto the target only when it is the same kind; other attributes are
        // left untouched.
        if (attribute instanceof CSSBackgroundRepeat) {
            ((CSSBackgroundRepeat) attribute).tileMode = tileMode;
        }
    }

    /**
     * Empty, because this property reaches the view only through setupToBackground.
     */
    @Override
    public void applyTo(CSSStyle style, View view) {
    }

    @Override
    public void adjustMeasure(View view, CSSMeasureParams params) {
    }

    @Override
    public void adjustLayout(View view, CSSStyle style) {
    }
}
