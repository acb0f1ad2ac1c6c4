package com.valrabex.cssengine.attribute;

import android.view.View;

import com.valrabex.cssengine.dimension.CSSDimensionType;
import com.valrabex.cssengine.dimension.CSSMeasureParams;

/**
 * Width of a CSSLayout child, resolved against the parent width; auto keeps the full width.
 */
public class CSSWidth extends CSSDimension {

    @Override
    public void adjustMeasure(View view, CSSMeasureParams params) {
        if (unitValue.unitType != CSSDimensionType.AUTO) {
            params.width = (int) calcValue(params.parentWidth);
        }
    }

    @Override
    public CSSWidth clone() {
        CSSWidth width = new CSSWidth();
        width.unitValue = unitValue.clone();
        return width;
    }
}
