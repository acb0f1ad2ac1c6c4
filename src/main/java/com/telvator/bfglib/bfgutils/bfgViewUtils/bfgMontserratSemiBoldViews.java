/*
 * Wraps TextView so that each instance draws in the Montserrat Semi-Bold typeface supplied by
 * bfgViewUtil.
 */
package com.telvator.bfglib.bfgutils.bfgViewUtils;

import android.content.Context;
import android.widget.TextView;

/**
 * Views drawn in the SDK's Montserrat Semi-Bold font.
 */
public class bfgMontserratSemiBoldViews {
    public static class bfgMontserratSemiBoldTextView extends TextView {
        /**
         * Only this constructor exists, so layout XML, which calls the Context and AttributeSet
         * constructor, cannot inflate this view.
         */
        public bfgMontserratSemiBoldTextView(Context context) {
            super(context);
            setTypeface(bfgViewUtil.getMontserratSemiBoldTypeface(context));
        }
    }
}
