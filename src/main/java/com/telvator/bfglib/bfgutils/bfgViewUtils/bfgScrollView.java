/*
 * ScrollView that tells registered listeners whenever a vertical scroll is clamped at a limit, and
 * can report whether its content is taller than itself. Listeners are kept in a Vector without
 * duplicates and guarded by locking on that list. onOverScrolled notifies each listener in
 * registration order.
 */
package com.telvator.bfglib.bfgutils.bfgViewUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import java.util.Vector;

/**
 * This is a custom scroll view that notifies listeners when it is over-scrolled vertically.
 */
public class bfgScrollView extends ScrollView {

    public interface bfgScrollToEndListener {
        void onScrolledToEnd(bfgScrollView bfgScrollView, boolean isScrolledToEnd);
    }

    private final Vector<bfgScrollToEndListener> mListeners = new Vector<bfgScrollToEndListener>();

    public bfgScrollView(Context context) {
        super(context);
    }

    public bfgScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public bfgScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public bfgScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        // clampedY is set when the requested scrollY was cut to a bound. A scrollY of 0 is the
        // top, so the flag passed to listeners is true only when clamped at the top and false when
        // clamped at the bottom.
        if (clampedY) {
            synchronized (mListeners) {
                boolean isScrolledToEnd = scrollY == 0;
                for (bfgScrollToEndListener listener : mListeners) {
                    listener.onScrolledToEnd(this, isScrolledToEnd);
                }
            }
        }
    }

    public synchronized void addScrollCompleteListener(bfgScrollToEndListener listener) {
        synchronized (mListeners) {
            if (!mListeners.contains(listener)) {
                mListeners.add(listener);
            }
        }
    }

    public synchronized void removeScrollCompleteListener(bfgScrollToEndListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    /**
     * Returns true when the first child plus top and bottom padding is taller than this view.
     * Example: a 490-pixel child with padding 10 and 10 in a 500-pixel view gives 510, so the
     * result is true; with no child it returns false.
     */
    public boolean canScroll() {
        boolean hasScrollBars = false;
        View childView = this.getChildAt(0);
        if (childView != null) {
            int childHeight = (childView).getHeight();
            if (this.getHeight() < childHeight + this.getPaddingTop() + this.getPaddingBottom()) {
                hasScrollBars = true;
            }
        }
        return hasScrollBars;
    }
}
