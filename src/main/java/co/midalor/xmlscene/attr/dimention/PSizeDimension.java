package co.midalor.xmlscene.attr.dimention;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

import co.midalor.xmlscene.util.XMLSceneUtils;

/**
 * A width or height in scene units.
 */
public class PSizeDimension extends PDimension {

    public PSizeDimension(DimensionType dimensionType, float value) {
        super(dimensionType, value);
    }

    public PSizeDimension(PDimension pDimension) {
        super(pDimension);
    }

    /**
     * The size in pixels: dp in DIPS mode, else units of the shorter screen side over
     * fixedScaleHeight, as positions and fonts are scaled. WRAP_CONTENT and MATCH_PARENT stay as
     * they are, and a size still relative to an unknown parent size fills the parent.
     */
    public float getDipValue(Context context) {
        if (isPercent || basedOnParentSize) {
            return ViewGroup.LayoutParams.MATCH_PARENT;
        }
        if (value == ViewGroup.LayoutParams.WRAP_CONTENT || value == ViewGroup.LayoutParams.MATCH_PARENT) {
            return value;
        }
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        if (XMLSceneUtils.scaleMode == XMLSceneUtils.ScaleMode.DIPS) {
            return value * dm.density;
        }
        return value * Math.min(dm.widthPixels, dm.heightPixels) / XMLSceneUtils.fixedScaleHeight;
    }
}
