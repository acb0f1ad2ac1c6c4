/*
 * Sets the text shadow color of the built TextView or of a container's TextView. It shares
 * result.properties with PTextShadowOffsetAttribute: it reads "shadowOffsetX" and "shadowOffsetY"
 * if that attribute applied first, and it stores "shadowColor" so that attribute can reuse it when
 * it applies later. Whichever of the two applies last sets the shadow with both values, and the
 * first one fills the other's values with 0.
 */
package co.midalor.xmlscene.attr.impl;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.util.XMLSceneColorUtils;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.ITextViewContainer;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

import java.util.Locale;

public class PTextShadowColorAttribute implements IXMLSceneAttribute {

	/**
	 * Black is the default, but an unparseable value falls back to white, as in
	 * PTextColorAttribute.
	 */
	private int color = Color.BLACK;
	
	@Override
	public void setupValue(String attrValue) {
		
		if (TextUtils.isEmpty(attrValue)) {
			return;
		}
		
		// Same lookup order as the text color: the name map with the value lowercased under
		// Locale.US, then Color.parseColor.
		final Integer colorFromPredefinedMap = XMLSceneColorUtils.sColorNameMap.get(attrValue.toLowerCase(Locale.US));
		if (colorFromPredefinedMap == null) {
			try {
				this.color = Color.parseColor(attrValue);
			} catch (IllegalArgumentException ex) {
				this.color = Color.WHITE;
			}
		} else {
			this.color = colorFromPredefinedMap.intValue();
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
			
			applyShadowColor(textView, result);
		}
	}
	
	/**
	 * The radius of 0.01 is used because setShadowLayer removes the shadow when the radius is 0;
	 * the tiny radius keeps a nearly sharp shadow. The offsets are read as Float objects, the type
	 * PTextShadowOffsetAttribute stores, and any other type under those keys would fail the cast.
	 */
	private void applyShadowColor(TextView textView, BuildingResult<View> result) {
		
		if (textView == null) {
			return;
		}

		// use shadow offset values if they were applied before
		float shadowOffsetX = 0f;
		if (result.properties.containsKey("shadowOffsetX")) {
			shadowOffsetX = ((Float) result.properties.get("shadowOffsetX")).floatValue();
		}
		float shadowOffsetY = 0f;
		if (result.properties.containsKey("shadowOffsetY")) {
			shadowOffsetY = ((Float) result.properties.get("shadowOffsetY")).floatValue();
		}

		// add used color into properties
		result.properties.put("shadowColor", Integer.valueOf(this.color));

		// apply directly
		textView.setShadowLayer(0.01f, shadowOffsetX, shadowOffsetY, this.color);
	}

	@Override
	public void apply(Context context, XMLSceneViewBuilder builder) {
		// do nothing
	}
}
