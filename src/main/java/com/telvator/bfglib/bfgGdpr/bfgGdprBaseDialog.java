package com.telvator.bfglib.bfgGdpr;

import android.content.res.Configuration;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import androidx.fragment.app.Fragment;

/**
 * Base for GDPR dialog fragments. It sizes the dialog window from dp values chosen by display
 * orientation and screen size class.
 */
@SuppressWarnings("WeakerAccess")
public class bfgGdprBaseDialog extends Fragment
{
    private static final float LG_SCREEN_MULTIPLIER = 1.1f;
    private static final float XL_SCREEN_MULTIPLIER = 1.25f;
    private static final float DEFAULT_SCREEN_MULTIPLIER = 1f;

    /**
     * Get the layout size for the dialog based on the current shape of the display.
     *
     * @param landscapeWidth width in dp when the display is wider than it is tall.
     * @param landscapeHeight height in dp when the display is wider than it is tall.
     * @param portraitWidth width in dp when the display is not wider than it is tall.
     * @param portraitHeight height in dp when the display is not wider than it is tall.
     * @return dimensions in pixels for the layout of the window
     */
    Point getLayoutSize(int landscapeWidth, int landscapeHeight, int portraitWidth, int portraitHeight)
    {
        // Scale the layout up on large and extra-large screens
        float multiplier = DEFAULT_SCREEN_MULTIPLIER;
        // Large screens scale by 1.1 and extra-large screens by 1.25. Every other size class keeps
        // a multiplier of 1.
        switch (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                multiplier = LG_SCREEN_MULTIPLIER;
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                multiplier = XL_SCREEN_MULTIPLIER;
                break;
        }

        int displayWidth,displayHeight;
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        Point layoutSize = new Point();
        // A square display counts as portrait.
        if (metrics.widthPixels > metrics.heightPixels) {
            displayWidth = landscapeWidth;
            displayHeight = landscapeHeight;
        }
        else {
            displayWidth = portraitWidth;
            displayHeight = portraitHeight;
        }

        // The dp value times the multiplier is converted to pixels and truncated. For example, 300
        // dp on an extra-large screen at density 2.0 gives 375 dp, which is 750 px.
        layoutSize.x = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, displayWidth*multiplier, metrics);
        layoutSize.y = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, displayHeight*multiplier, metrics);
        return layoutSize;
    }
}
