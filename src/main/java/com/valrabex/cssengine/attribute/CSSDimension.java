/*
 * Parses a single CSS length (auto, a keyword, a percent, px or em) into a CSSUnitValue and
 * resolves it against a given capacity through calcValue. Subclasses that position elements read
 * the protected unitValue during layout. This base class does nothing in applyTo, adjustLayout or
 * adjustMeasure.
 */
package com.valrabex.cssengine.attribute;

import android.view.View;

import com.valrabex.cssengine.ICSSAttribute;
import com.valrabex.cssengine.dimension.CSSDimensionType;
import com.valrabex.cssengine.dimension.CSSMeasureParams;
import com.valrabex.cssengine.dimension.CSSUnitValue;
import com.valrabex.cssengine.style.CSSStyle;

/**
 * Basic dimension attribute like width, height, margin-left, padding-top etc.
 */
public class CSSDimension implements ICSSAttribute {
    private static final String BLANK_STR = "";
    private static final String emStr = "em";
    private static final String pxStr = "px";
    private static final String percentStr = "%";
    private static final String LEFT = "left";
    private static final String RIGHT = "right";
    private static final String TOP = "top";
    private static final String BOTTOM = "bottom";
    private static final String CENTER = "center";

    /**
     * Stays AUTO until setupValue runs.
     */
    protected CSSUnitValue unitValue = CSSUnitValue.AUTO;

    @Override
    public CSSDimension clone() {
        CSSDimension clone = new CSSDimension();
        clone.unitValue = unitValue.clone();
        return clone;
    }

    @Override
    public void applyTo(CSSStyle elementStyle, View view) {

    }

    @Override
    public void override(final ICSSAttribute newAttribute) {
        // Gives newAttribute this instance's own unitValue object, not a clone; null and
        // non-dimension targets are ignored.
        if (null == newAttribute || !(newAttribute instanceof CSSDimension)) {
            return;
        }
        ((CSSDimension) newAttribute).unitValue = unitValue;
    }

    @Override
    public void setupValue(final String attributeValue) {
        // Null, or auto in any letter case, becomes AUTO before keywords are checked.
        if (null == attributeValue || "auto".equalsIgnoreCase(attributeValue)) {
            unitValue = CSSUnitValue.AUTO;
            return;
        }
        CSSDimensionType type = CSSDimensionType.UNKNOWN;
        // Keywords match case-sensitively, so "Left" is not a keyword and falls through to number
        // parsing.
        if (parseStringConstant(attributeValue)) {
            return;
        }
        String valStr = attributeValue;
        // Suffixes are tried in the order %, px, em. For example, 12.5px gives 12.5 EXACT, 3em
        // gives 3 EM, and a bare 40 keeps the type UNKNOWN.
        if (valStr.endsWith(percentStr)) {
            type = CSSDimensionType.PERCENT;
            valStr = valStr.substring(0, valStr.lastIndexOf(percentStr));
        } else if (valStr.endsWith(pxStr)) {
            type = CSSDimensionType.EXACT;
            valStr = valStr.substring(0, valStr.lastIndexOf(pxStr));
        } else if (valStr.endsWith(emStr)) {
            type = CSSDimensionType.EM;
            valStr = valStr.substring(0, valStr.lastIndexOf(emStr));
        }
        float constantValue;
        try {
            constantValue = Float.valueOf(valStr);
        } catch (NumberFormatException e) {
            constantValue = Float.valueOf(0.0f);
        }
        unitValue = new CSSUnitValue(constantValue, type);
    }

    /**
     * Maps left and top to 0%, center and the empty string to 50%, and right and bottom to 100%;
     * returns true only when it set unitValue.
     */
    private boolean parseStringConstant(String valStr) {
        if (LEFT.equals(valStr) || TOP.equals(valStr)) {
            unitValue = new CSSUnitValue(0.0f, CSSDimensionType.PERCENT);
            return true;
        } else if (CENTER.equals(valStr) || BLANK_STR.equals(valStr)) {
            unitValue = new CSSUnitValue(50.0f, CSSDimensionType.PERCENT);
            return true;
        } else if (RIGHT.equals(valStr) || BOTTOM.equals(valStr)) {
            unitValue = new CSSUnitValue(100.0f, CSSDimensionType.PERCENT);
            return true;
        }
        return false;
    }

    @Override
    public String getValue() {
        return unitValue.toString();
    }


    /**
     * Calculate value according to specified capacity
     */
    public float calcValue(int capacity) {
        return unitValue.calcValue(capacity);
    }

    @Override
    public void adjustLayout(View view, CSSStyle elementStyle) {
        ;
    }

    @Override
    public void adjustMeasure(View view, CSSMeasureParams measureParams) {
        ;
    }

    public CSSUnitValue getUnitValue() {
        // Returns unitValue.clone() rather than the field itself, or null when the field is null.
        if (null == unitValue) {
            return null;
        }
        return unitValue.clone();
    }

    @Override
    public String toString() {
        if (unitValue == null) {
            return "CSSDimension{" +
                    "unitValue=" + unitValue +
                    '}';
        } else {
            return getValue();
        }

    }

}
