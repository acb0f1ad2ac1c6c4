package com.valrabex.cssengine.dimension;

/**
 * The space a CSSLayout offers a child, and the width the child's attributes choose in it.
 */
public class CSSMeasureParams {
    public final int parentWidth;
    public final int parentHeight;
    public int width;

    public CSSMeasureParams(int parentWidth, int parentHeight) {
        this.parentWidth = parentWidth;
        this.parentHeight = parentHeight;
        this.width = parentWidth;
    }
}
