package com.valrabex.cssengine;

import android.view.View;

import com.valrabex.cssengine.dimension.CSSMeasureParams;
import com.valrabex.cssengine.style.CSSStyle;

/**
 * One CSS property. override copies this attribute's values onto the given one of the same kind.
 */
public interface ICSSAttribute {

    void applyTo(CSSStyle style, View view);

    void adjustMeasure(View view, CSSMeasureParams params);

    void adjustLayout(View view, CSSStyle style);

    void setupValue(String value);

    String getValue();

    ICSSAttribute clone();

    void override(ICSSAttribute attribute);
}
