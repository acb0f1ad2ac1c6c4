/*
 * A layout-change listener that keeps a view's margins and size in step with a reference parent
 * size, guided by AutoresizingMask bits. The constructor seeds the reference from the parent
 * builder's declared width and height. Each onLayoutChange treats the reported bounds as the
 * parent's, recomputes the start margin and size for each axis through resize, writes them into
 * the MarginLayoutParams and keeps the new bounds as the next reference. isLayoutWasChanged
 * reports whether any pass has altered the params.
 */
package co.midalor.xmlscene.attr.autoresize_mask;

import android.view.View;
import android.view.ViewGroup;

import co.midalor.xmlscene.attr.dimention.PSizeDimension;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;

/**
 * When the parent's size changes, spreads the change over the flexible parts of the view's frame
 * (margin, size, far margin) in proportion to their sizes. The first reference size is the one
 * the scene gave the parent.
 */
public class OnAutoresizeLayoutListener implements View.OnLayoutChangeListener {

    private final BuildingResult buildingResult;
    private final int maskBitmap;
    /**
     * The reference size the next change is measured against. 0 means unknown and disables that
     * axis until a positive size is recorded.
     */
    private int lastParentWidth;
    private int lastParentHeight;
    /**
     * Set on the first change and never cleared.
     */
    private boolean layoutWasChanged;

    public OnAutoresizeLayoutListener(BuildingResult buildingResult, int maskBitmap) {
        this.buildingResult = buildingResult;
        this.maskBitmap = maskBitmap;
        // Without a parent builder both references stay 0, so the first layout only records sizes
        // and resizing starts from the second.
        IXMLSceneConcreteViewBuilder parentBuilder = buildingResult.builder.getParentBuilder();
        if (parentBuilder != null) {
            View view = buildingResult.view;
            lastParentWidth = designSize(parentBuilder.getWidth(), view);
            lastParentHeight = designSize(parentBuilder.getHeight(), view);
        }
    }

    private static int designSize(PSizeDimension dimension, View view) {
        // A missing dimension counts as 0 (unknown); the int cast truncates the dip value toward
        // zero.
        return dimension == null ? 0 : (int) dimension.getDipValue(view.getContext());
    }

    public boolean isLayoutWasChanged() {
        return layoutWasChanged;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
            int oldRight, int oldBottom) {
        ViewGroup.LayoutParams params = buildingResult.view.getLayoutParams();
        // Only margin params can be moved. With other params the method returns before updating
        // the references too.
        if (!(params instanceof ViewGroup.MarginLayoutParams)) {
            return;
        }
        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
        int width = right - left;
        int height = bottom - top;
        boolean changed = false;
        // Example: reference width 300 and new width 360 pass a delta of +60 to resize.
        if (lastParentWidth > 0 && width != lastParentWidth) {
            int[] frame = resize(margins.leftMargin, margins.width, lastParentWidth, width - lastParentWidth,
                    AutoresizingMask.FlexibleLeftMargin, AutoresizingMask.FlexibleWidth,
                    AutoresizingMask.FlexibleRightMargin);
            // This is true only if rounding changed a value. A delta too small to move either
            // number leaves the params alone, yet the reference still advances below.
            changed = frame[0] != margins.leftMargin || frame[1] != margins.width;
            margins.leftMargin = frame[0];
            margins.width = frame[1];
        }
        if (lastParentHeight > 0 && height != lastParentHeight) {
            int[] frame = resize(margins.topMargin, margins.height, lastParentHeight, height - lastParentHeight,
                    AutoresizingMask.FlexibleTopMargin, AutoresizingMask.FlexibleHeight,
                    AutoresizingMask.FlexibleBottomMargin);
            changed |= frame[0] != margins.topMargin || frame[1] != margins.height;
            margins.topMargin = frame[0];
            margins.height = frame[1];
        }
        // Zero or negative bounds are not stored, so the previous reference survives a collapsed
        // parent.
        if (width > 0) {
            lastParentWidth = width;
        }
        if (height > 0) {
            lastParentHeight = height;
        }
        if (changed) {
            layoutWasChanged = true;
            // Only real changes call setLayoutParams, which requests another layout pass.
            buildingResult.view.setLayoutParams(margins);
        }
    }

    /**
     * Returns the new {start margin, size}. A size that is not a plain pixel size never flexes.
     */
    private int[] resize(int start, int size, int parentSize, int delta, AutoresizingMask startMask,
            AutoresizingMask sizeMask, AutoresizingMask endMask) {
        boolean flexStart = startMask.isSet(maskBitmap);
        // A negative size covers MATCH_PARENT (-1) and WRAP_CONTENT (-2).
        boolean flexSize = sizeMask.isSet(maskBitmap) && size >= 0;
        boolean flexEnd = endMask.isSet(maskBitmap);
        // The space left after the view. With parent 300, start 20 and size 100, the end is 180; a
        // negative size counts as 0 here.
        int end = parentSize - start - Math.max(size, 0);
        float total = (flexStart ? start : 0) + (flexSize ? size : 0) + (flexEnd ? end : 0);
        int parts = (flexStart ? 1 : 0) + (flexSize ? 1 : 0) + (flexEnd ? 1 : 0);
        if (parts == 0) {
            return new int[] {start, size};
        }
        // Each flexible part takes a share of delta in proportion to its length. With all three
        // flexible (start 20, size 100, end 180, total 300) and delta +60, start becomes 24, size
        // becomes 120, and the end absorbs the other 36. If every flexible part has length 0, they
        // split delta evenly.
        float startShare = total > 0 ? start / total : 1f / parts;
        float sizeShare = total > 0 ? size / total : 1f / parts;
        int newStart = flexStart ? Math.round(start + delta * startShare) : start;
        int newSize = flexSize ? Math.round(size + delta * sizeShare) : size;
        return new int[] {newStart, newSize};
    }
}
