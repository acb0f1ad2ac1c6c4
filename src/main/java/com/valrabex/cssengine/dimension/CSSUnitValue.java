package com.valrabex.cssengine.dimension;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.valrabex.cssengine.CSSEngine;

/**
 * A number with its unit. px (and a bare number) is scaled like the scenes' sizes, % is taken of
 * the capacity, em is the base text size scaled like the scenes' fonts, auto is 0.
 */
public class CSSUnitValue {
    private static final float EM_SIZE = 16f;
    public static final CSSUnitValue AUTO = new CSSUnitValue(0f, CSSDimensionType.AUTO);

    public final float value;
    public final CSSDimensionType unitType;

    public CSSUnitValue(float value, CSSDimensionType unitType) {
        this.value = value;
        this.unitType = unitType;
    }

    public float calcValue(int capacity) {
        switch (unitType) {
            case PERCENT:
                return value * capacity / 100f;
            case EM:
                return value * EM_SIZE * scale() * CSSEngine.textScaleHeight;
            case AUTO:
                return 0f;
            default:
                return value * scale();
        }
    }

    private static float scale() {
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        if (CSSEngine.scaleMode == CSSEngine.ScaleMode.DIPS) {
            return dm.density;
        }
        if (CSSEngine.fixedScaleHeight <= 0) {
            return 1f;
        }
        return Math.min(dm.widthPixels, dm.heightPixels) / (float) CSSEngine.fixedScaleHeight;
    }

    @Override
    public CSSUnitValue clone() {
        return this == AUTO ? AUTO : new CSSUnitValue(value, unitType);
    }

    @Override
    public String toString() {
        return this == AUTO ? unitType.suffix : value + unitType.suffix;
    }
}
