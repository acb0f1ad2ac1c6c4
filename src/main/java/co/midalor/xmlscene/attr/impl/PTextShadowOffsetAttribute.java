/*
 * Sets the text shadow offset of the built TextView or of a container's TextView from a "{x, y}"
 * pair. setupValue parses the two sides as width-type and height-type dimensions.
 * apply(BuildingResult) converts them with getDipValue, stores them in result.properties under
 * "shadowOffsetX" and "shadowOffsetY" for PTextShadowColorAttribute, and sets the shadow with any
 * "shadowColor" stored there earlier. The two attributes can apply in either order, and the last
 * one sets the shadow with both values.
 */
package co.midalor.xmlscene.attr.impl;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import co.midalor.xmlscene.attr.AttrUtil;
import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.attr.dimention.PDimension;
import co.midalor.xmlscene.attr.dimention.PSizeDimension;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.ITextViewContainer;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

public class PTextShadowOffsetAttribute implements IXMLSceneAttribute {

    /**
     * Both stay null until setupValue parses a pair. applyShadowOffset does nothing while either
     * is unset.
     */
    private PSizeDimension offsetX;
    private PSizeDimension offsetY;

    @Override
    public void setupValue(String attrValue) {
        if (!TextUtils.isEmpty(attrValue)) {
            // A value that does not parse as a pair leaves both offsets as they were.
            final Pair<String, String> offsets = AttrUtil.parseStringPairInBraces(attrValue);

            if (offsets != null) {
                this.offsetX = new PSizeDimension(AttrUtil.parseDimension(PDimension.DimensionType.WIDTH, offsets.first));
                this.offsetY = new PSizeDimension(AttrUtil.parseDimension(PDimension.DimensionType.HEIGHT, offsets.second));
            }
        }
    }

    @Override
    public void onPreBuildView(Context context, IXMLSceneConcreteViewBuilder parent, IXMLSceneConcreteViewBuilder current) {

    }

    @Override
    public void apply(BuildingResult result) {
        if (result != null) {

            final TextView textView;
            if (result.view instanceof TextView) {
                textView = (TextView) result.view;
            } else if (result.view instanceof ITextViewContainer) {
                textView = ((ITextViewContainer) result.view).getTextView();
            } else {
                textView = null;
            }

            applyShadowOffset(textView, result);
        }
    }

    private void applyShadowOffset(TextView textView, BuildingResult<View> result) {
        if (textView == null || offsetX == null || offsetY == null) {
            return;
        }

        // get shadow color if it applied before
        int shadowColor = 0;
        // Without a stored color the shadow uses 0, which is fully transparent, so it stays
        // invisible until PTextShadowColorAttribute applies and sets a color.
        if (result.properties.containsKey("shadowColor")) {
            shadowColor = ((Integer) result.properties.get("shadowColor")).intValue();
        }

        final Float ox = offsetX.getDipValue(textView.getContext());
        // Stored as Float, the type PTextShadowColorAttribute casts to when it reads these keys.
        result.properties.put("shadowOffsetX", ox);

        // The same 0.01 radius as in PTextShadowColorAttribute keeps the shadow layer from being
        // removed.
        final Float oy = offsetY.getDipValue(textView.getContext());
        result.properties.put("shadowOffsetY", oy);
        // apply directly
        textView.setShadowLayer(0.01f, ox.floatValue(), oy.floatValue(), shadowColor);
    }

    @Override
    public void apply(Context context, XMLSceneViewBuilder builder) {
        // do nothing
    }
}
