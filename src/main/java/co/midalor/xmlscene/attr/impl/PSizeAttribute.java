/*
 * Resolves a view's width and height from a "{w, h}" pair or a full-screen value and writes them
 * into the layout params of the built view. setupValue parses the text into two PSizeDimension
 * fields and the full-width and full-height flags. onPreBuildView runs before the view exists; it
 * turns those into concrete values and stores them on the current builder. apply(BuildingResult)
 * later reads the builder's sizes back and sets them as layout params, so onPreBuildView must run
 * first or apply uses whatever sizes the builder held before.
 */
package co.midalor.xmlscene.attr.impl;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import co.midalor.xmlscene.attr.AttrUtil;
import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.attr.dimention.PDimension;
import co.midalor.xmlscene.attr.dimention.PSizeDimension;
import co.midalor.xmlscene.util.XMLSceneUtils;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;
import co.midalor.xmlscene.view.impl.PCustomLayout;

public class PSizeAttribute implements IXMLSceneAttribute {

	/**
	 * Set by a full-screen value or by the word "full" on either side of the pair; while set,
	 * onPreBuildView ignores the parent and sizes that axis from the screen.
	 */
	private boolean fullX = false;
	private boolean fullY = false;

	/**
	 * Both defaults hold WRAP_CONTENT cast to float (-2), so a view whose value never parses keeps
	 * wrapping its content.
	 */
	PSizeDimension width = new PSizeDimension(PDimension.DimensionType.WIDTH, (float) ViewGroup.LayoutParams.WRAP_CONTENT);
	PSizeDimension height = new PSizeDimension(PDimension.DimensionType.HEIGHT, (float) ViewGroup.LayoutParams.WRAP_CONTENT);

	@Override
	public void setupValue(String attrValue) {
		if (AttrUtil.isFullScreenValue(attrValue)) {
			fullX = true;
			fullY = true;
		} else {
			final Pair<String, String> dimensions = AttrUtil.parseStringPairInBraces(attrValue);

			if (dimensions != null) {
				// Each side is checked on its own and ignoring case, so "{full, 100}" fills only
				// the width; the width parsed from "full" is then replaced in onPreBuildView.
				if (dimensions.first.equalsIgnoreCase("full")) {
					fullX = true;
				}
				if (dimensions.second.equalsIgnoreCase("full")) {
					fullY = true;
				}
				width = new PSizeDimension(AttrUtil.parseDimension(PDimension.DimensionType.WIDTH, dimensions.first));
				height = new PSizeDimension(AttrUtil.parseDimension(PDimension.DimensionType.HEIGHT, dimensions.second));
			}
		}
	}

	@Override
	public void apply(Context context, XMLSceneViewBuilder builder) {

	}

	@Override
	public void onPreBuildView(final Context context, final IXMLSceneConcreteViewBuilder parent, final IXMLSceneConcreteViewBuilder current) {

		DisplayMetrics dm  = context.getResources().getDisplayMetrics();
		PSizeDimension w = width;
		PSizeDimension h = height;

		final float scale;
		// The scale divides the shorter screen side by fixedScaleHeight, so in either orientation
		// the shorter side spans fixedScaleHeight units.
		if (dm.heightPixels > dm.widthPixels) {
			scale = (float) dm.widthPixels / XMLSceneUtils.fixedScaleHeight;
		} else {
			scale = (float) dm.heightPixels / XMLSceneUtils.fixedScaleHeight;
		}

		if (fullX) {
			int fix = 1;
			// Full width in scaled units is ceil(widthPixels / scale) plus one; on a 1080x1920
			// portrait screen scale is 1080 / fixedScaleHeight, so the width comes out near
			// fixedScaleHeight + 1 and the height near 1920 * fixedScaleHeight / 1080 + 1.
			w = new PSizeDimension(PDimension.DimensionType.WIDTH, (int) Math.ceil(dm.widthPixels / scale) + fix);
			width = w; // to save previous calculations
		} else {
			if (parent != null) {
				final float widthValue = parent.getWidth().value;
				// Only a positive parent width is passed to getValue; a parent holding zero or a
				// negative constant such as the WRAP_CONTENT default leaves the parsed width as it
				// is.
				if (widthValue > 0) {
					w = new PSizeDimension(PDimension.DimensionType.WIDTH, width.getValue(widthValue));
				}
			}
		}

		if (fullY) {
			int fix = 1;
			h = new PSizeDimension(PDimension.DimensionType.HEIGHT, (int) Math.ceil(dm.heightPixels / scale) + fix);
			height = h;  // to save previous calculations
		} else {
			if (parent != null) {
				final float heightValue = parent.getHeight().value;
				if (heightValue > 0) {
					h = new PSizeDimension(PDimension.DimensionType.HEIGHT, height.getValue(heightValue));
				}
			}
		}

		// In the non-full branches the fields keep the parsed dimensions and only the local copies
		// go to the builder, so each call resolves again from the parsed values against the
		// current parent.
		setupNewSizeForView(current, w, h);
	}

	@Override
	public void apply(final BuildingResult result) {
		if (result == null || result.builder == null || result.view == null) {
			return;
		}

		final IXMLSceneConcreteViewBuilder builder = result.builder;

		// Reads back the sizes that onPreBuildView stored on the builder, converts them with
		// getDipValue for the view's context and truncates them to int.
		final Integer w = Float.valueOf(builder.getWidth().getDipValue(result.view.getContext())).intValue();
		final Integer h = Float.valueOf(builder.getHeight().getDipValue(result.view.getContext())).intValue();

		final ViewGroup.LayoutParams currentLayoutParams = result.view.getLayoutParams();

		if (currentLayoutParams == null) {
			
			ViewGroup.MarginLayoutParams commonLayoutParams = null;
			
			final Object parentView = builder.getParentView();
			
			// A LinearLayout parent gets LinearLayout params; any other parent, including null,
			// gets PCustomLayout params.
			if(parentView instanceof LinearLayout) {
				commonLayoutParams = new LinearLayout.LayoutParams(w, h);	
			} else {
				commonLayoutParams = new PCustomLayout.LayoutParams(w, h);	
			}		
			
			result.view.setLayoutParams(commonLayoutParams);
		} else {
			// Existing params are changed in place, so they keep their type and any margins
			// already set on them.
			currentLayoutParams.width = w;
			currentLayoutParams.height = h;
		}
	}

	private static void setupNewSizeForView(IXMLSceneConcreteViewBuilder builder, PSizeDimension width, PSizeDimension height) {
		if (builder != null) {
			builder.setWidth(width);
			builder.setHeight(height);
		}
	}
}
