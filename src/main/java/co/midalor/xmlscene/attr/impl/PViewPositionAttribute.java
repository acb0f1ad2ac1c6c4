/*
 * Places a view by turning a "{left, top}" pair into left and top margins on PCustomLayout params.
 * apply(BuildingResult) first replaces the view's layout params with PCustomLayout params built
 * from the current ones. It then resolves each margin against the parent builder's width or height
 * and scales it to pixels according to XMLSceneUtils.scaleMode. Because the params are replaced,
 * params of another type set earlier, such as LinearLayout params from PSizeAttribute, become
 * PCustomLayout params.
 */
package co.midalor.xmlscene.attr.impl;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.ViewGroup;

import co.midalor.xmlscene.attr.AttrUtil;
import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.attr.dimention.PDimension;
import co.midalor.xmlscene.util.XMLSceneUtils;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;
import co.midalor.xmlscene.view.impl.PCustomLayout;

public class PViewPositionAttribute implements IXMLSceneAttribute {

	/**
	 * Both stay null until a pair parses, and apply does nothing while either is unset.
	 */
	private PDimension marginLeft;
	private PDimension marginTop;

	@Override
	public void setupValue(String attrValue) {
		
		// Whatever parseStringPairInBraces returns decides the outcome; a null pair leaves both
		// margins as they were.
		Pair<String, String> positions = AttrUtil.parseStringPairInBraces(attrValue);
		
		if (positions != null) {
			this.marginLeft = AttrUtil.parseDimension(PDimension.DimensionType.WIDTH, positions.first);
			this.marginTop = AttrUtil.parseDimension(PDimension.DimensionType.HEIGHT, positions.second);
		}
	}

	@Override
	public void apply(Context context, XMLSceneViewBuilder builder) {

	}

	@Override
	public void onPreBuildView(Context context, IXMLSceneConcreteViewBuilder parent, IXMLSceneConcreteViewBuilder current) {
		
	}

	@Override
	public void apply(BuildingResult res) {
		
		if (res == null || res.view == null || marginLeft == null || marginTop == null) {
			return;
		}
		
		final ViewGroup.LayoutParams currentParams = res.view.getLayoutParams();
		final ViewGroup.MarginLayoutParams commonLayoutParams;
		
		// Existing margin params go to the margin-taking constructor, other params to the plain
		// one, and missing params become WRAP_CONTENT in both directions; the new params are set
		// on the view before the margins are filled in.
		if (currentParams instanceof ViewGroup.MarginLayoutParams) {
			commonLayoutParams = new PCustomLayout.LayoutParams((ViewGroup.MarginLayoutParams) currentParams);
		} else if (currentParams == null) {
			commonLayoutParams = new PCustomLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		} else {
			commonLayoutParams = new PCustomLayout.LayoutParams(currentParams);
		}
	
		res.view.setLayoutParams(commonLayoutParams);
		
		// check for relative coordinates
		final float parentWidth;
		final float parentHeight;
		
		// With no builder or no parent builder both sizes are 0, so values that resolve relative
		// to the parent resolve against 0.
		if (res.builder != null) {
			
			final IXMLSceneConcreteViewBuilder parentBuilder = res.builder.getParentBuilder();
			if (parentBuilder != null) {
				parentWidth = parentBuilder.getWidth().value;
				
				parentHeight = parentBuilder.getHeight().value;
			} else {
				parentWidth = 0;
				parentHeight = 0;
			}
		} else {
			parentWidth = 0;
			parentHeight = 0;
		}
		
		// let's set margins into LayoutParams
		final DisplayMetrics dm = res.view.getContext().getResources().getDisplayMetrics();
		
		// In DIPS mode each margin is multiplied by the screen density and truncated; a left value
		// of 10 at density 2.0 gives a leftMargin of 20 pixels.
		if (XMLSceneUtils.scaleMode == XMLSceneUtils.ScaleMode.DIPS) {
			commonLayoutParams.leftMargin = Float.valueOf(marginLeft.getValue(parentWidth) * dm.density).intValue();
			commonLayoutParams.topMargin = Float.valueOf(marginTop.getValue(parentHeight) * dm.density).intValue();
		} else {
			
			// Other modes use the same factor as PSizeAttribute, the shorter screen side over
			// fixedScaleHeight, for both margins; on a 1080x1920 portrait screen a left value of
			// 10 becomes 10 * 1080 / fixedScaleHeight pixels, truncated toward zero.
			if (dm.heightPixels > dm.widthPixels) {

				commonLayoutParams.leftMargin = (int) ((marginLeft.getValue(parentWidth)) * ((float) dm.widthPixels / XMLSceneUtils.fixedScaleHeight));
				commonLayoutParams.topMargin = (int) ((marginTop.getValue(parentHeight)) * ((float) dm.widthPixels / XMLSceneUtils.fixedScaleHeight));
			} else {
				commonLayoutParams.leftMargin = (int) ((marginLeft.getValue(parentWidth)) * ((float) dm.heightPixels / XMLSceneUtils.fixedScaleHeight));
				commonLayoutParams.topMargin = (int) ((marginTop.getValue(parentHeight)) * ((float) dm.heightPixels / XMLSceneUtils.fixedScaleHeight));
			}
		}
	}
}
