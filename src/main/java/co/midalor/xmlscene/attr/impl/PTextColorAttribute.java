/*
 * Parses a color from a name or a color string and sets it as the text color of the built TextView
 * or of a container's TextView. setupValue stores the color, and apply(BuildingResult) applies it;
 * views with no TextView are skipped.
 */
package co.midalor.xmlscene.attr.impl;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.widget.TextView;

import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.util.XMLSceneColorUtils;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.ITextViewContainer;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

import java.util.Locale;

public class PTextColorAttribute implements IXMLSceneAttribute {

	/**
	 * White is used when no value is given and also when a value cannot be parsed.
	 */
	private int color = Color.WHITE;
	
	@Override
	public void setupValue(String attrValue) {
		
		// An empty value keeps the current color, which is white by default.
		if (TextUtils.isEmpty(attrValue)) {
			return;
		}
		
		// The named-color map is checked first with the lowercased value, so names match in any
		// case; Locale.US keeps the lowercasing independent of the device locale.
		final Integer colorFromPredefinedMap = XMLSceneColorUtils.sColorNameMap.get(attrValue.toLowerCase(Locale.US));
		if (colorFromPredefinedMap == null) {
			try {
				// Color.parseColor reads strings such as "#RRGGBB" and "#AARRGGBB" and throws
				// IllegalArgumentException on anything it cannot read, which falls back to white.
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
			
			setupColor(textView);
		}
	}
	
	private void setupColor(TextView textView) {
		
		if (textView == null) {
			return;
		}
		
		textView.setTextColor(color);
	}

	@Override
	public void apply(Context context, XMLSceneViewBuilder builder) {
		// do nothing
	}
}
