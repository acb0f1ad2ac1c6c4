package com.telvator.bfglib.bfgutils.bfgViewUtils;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

/**
 * Views drawn in the SDK's Montserrat Semi-Bold font.
 */
public class bfgMontserratSemiBoldViews {
    private static final String FONT = "resources/default/Fonts/Montserrat-Semi-Bold.ttf";
    private static Typeface sTypeface;

    static synchronized Typeface typeface(Context context) {
        if (sTypeface == null) {
            try {
                sTypeface = Typeface.createFromAsset(context.getAssets(), FONT);
            } catch (RuntimeException e) {
                sTypeface = Typeface.DEFAULT_BOLD;
            }
        }
        return sTypeface;
    }

    public static class bfgMontserratSemiBoldTextView extends TextView {
        public bfgMontserratSemiBoldTextView(Context context) {
            super(context);
            setTypeface(typeface(context));
        }
    }
}
