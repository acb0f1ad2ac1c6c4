/*
 * A ViewGroup that measures and places its children with the style engine. For each visible child
 * it asks CSSUtil for the child's CSSStyle, lets that style set the child's width in onMeasure and
 * its box in onLayout, and stacks in-flow children downward. Both passes pass the engine field to
 * the style lookup. The running top in onLayout mirrors the flowHeight sum in onMeasure, so the
 * two loops must skip and add the same children.
 */
package com.valrabex.cssengine.view;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.valrabex.cssengine.CSSEngine;
import com.valrabex.cssengine.CSSUtil;
import com.valrabex.cssengine.dimension.CSSMeasureParams;
import com.valrabex.cssengine.style.CSSStyle;
import com.valrabex.cssengine.style.States;

/**
 * Lays children out like CSS blocks: they stack from the top inside the padding, each as wide as
 * its width attribute makes it, spaced by its margins and moved by position and
 * left/top/right/bottom. Absolutely positioned children take no room in the stack.
 */
public class CSSLayout extends ViewGroup {
    private CSSEngine engine;
    private CSSStyle cssStyle;

    public CSSLayout(Context context) {
        super(context);
    }

    public void setEngine(CSSEngine engine) {
        this.engine = engine;
    }

    public CSSStyle getCssStyle() {
        return cssStyle;
    }

    public void setCssStyle(CSSStyle cssStyle) {
        this.cssStyle = cssStyle;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The layout takes the full width offered, whatever the spec mode; its height comes from
        // the children below.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        int contentWidth = width - getPaddingLeft() - getPaddingRight();
        int contentHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
        int flowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            CSSStyle style = CSSUtil.getStyleForView(engine, child);
            // Fresh params for each child start with the content width, so a child without a width
            // attribute fills the row. CSSWidth may shrink it, e.g. 50% of a 400 px content width
            // gives 200.
            CSSMeasureParams params = new CSSMeasureParams(contentWidth, contentHeight);
            style.adjustMeasure(States.Default.stateName, child, params);
            // Width is forced EXACTLY to the chosen value, and horizontal margins are not
            // subtracted from it. Height follows the child's own layout height, less padding and
            // vertical margins, via getChildMeasureSpec.
            child.measure(MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY),
                    getChildMeasureSpec(heightMeasureSpec, verticalPadding + lp.topMargin + lp.bottomMargin, lp.height));
            // Absolutely positioned children are measured but add nothing to the stack height.
            if (style.positioning != CSSStyle.ABSOLUTE) {
                flowHeight += lp.topMargin + child.getMeasuredHeight() + lp.bottomMargin;
            }
        }
        // resolveSize fits the stacked height plus padding to the parent's spec, e.g. 300 of
        // content plus 20 of padding under AT_MOST 250 gives 250.
        setMeasuredDimension(width, resolveSize(flowHeight + verticalPadding, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Bounds are relative to this view, with 0,0 at its top-left and insets for padding; r - l
        // and b - t are its width and height.
        Rect bounds = new Rect(getPaddingLeft(), getPaddingTop(), r - l - getPaddingRight(), b - t - getPaddingBottom());
        int top = bounds.top;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            CSSStyle style = CSSUtil.getStyleForView(engine, child);
            // The style's left, top, right and bottom are read right after this call, which
            // receives the bounds, the measured size and the current stack top.
            style.adjustLayout(States.Default.stateName, child, bounds, child.getMeasuredWidth(), child.getMeasuredHeight(), top);
            // Both horizontal edges shift by leftMargin and both vertical edges by topMargin, so
            // margins move the box without resizing it.
            child.layout(style.left + lp.leftMargin, style.top + lp.topMargin,
                    style.right + lp.leftMargin, style.bottom + lp.topMargin);
            if (style.positioning != CSSStyle.ABSOLUTE) {
                // Advances by the same amount onMeasure summed, so stack positions agree with the
                // measured height.
                top += lp.topMargin + child.getMeasuredHeight() + lp.bottomMargin;
            }
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Children added without params fill the width and wrap their height.
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        LayoutParams lp = new LayoutParams(p);
        // The ViewGroup.LayoutParams copy constructor takes only width and height, so margins from
        // a MarginLayoutParams source are copied here.
        if (p instanceof MarginLayoutParams) {
            MarginLayoutParams mp = (MarginLayoutParams) p;
            lp.setMargins(mp.leftMargin, mp.topMargin, mp.rightMargin, mp.bottomMargin);
        }
        return lp;
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // When a child is added, ViewGroup swaps any other params type through
        // generateLayoutParams, so the casts in onMeasure and onLayout hold.
        return p instanceof LayoutParams;
    }

    /**
     * Keeps the child's CSSStyle, so its position survives between applying the CSS and layout.
     */
    public static class LayoutParams extends MarginLayoutParams {
        /**
         * Not read by onMeasure or onLayout, which look the style up through CSSUtil instead.
         */
        private CSSStyle style;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public CSSStyle getStyle() {
            return style;
        }

        public void setStyle(CSSStyle style) {
            this.style = style;
        }
    }
}
