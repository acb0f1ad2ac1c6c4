package co.midalor.xmlscene.view.impl;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * The container of scene views: children sit at their margins, or at the parent side a rule names.
 */
public class PCustomLayout extends RelativeLayout {

    public PCustomLayout(Context context) {
        super(context);
    }

    public static class LayoutParams extends RelativeLayout.LayoutParams {

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.MarginLayoutParams source) {
            super(source);
        }
    }
}
