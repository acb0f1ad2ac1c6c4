/*
 * Turns the presentationDuration attribute text into a float, falling back to 2.0 when the text is
 * empty or is not a number. The apply and pre-build hooks do nothing.
 */
package co.midalor.sdk.ui.xmlscene.attr;

import android.content.Context;
import android.text.TextUtils;

import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

public class PresentationDurationAttribute implements IXMLSceneAttribute {
	public static final String ATTRIBUTE_NAME = "presentationDuration";

	public static final float DEFAULT_DURATION = 2.0f;

	/**
	 * Stays at the default until setupValue is called.
	 */
	private float duration = DEFAULT_DURATION;
	
	@Override
	public void apply(Context context, XMLSceneViewBuilder builder) {
	}

	@Override
	public void apply(BuildingResult buildingResult) {
	}

	@Override
	public void onPreBuildView(Context context, IXMLSceneConcreteViewBuilder rootBuilder, IXMLSceneConcreteViewBuilder builder) {
	}
	
	/**
	 * "1.5" gives 1.5, while null, "" and "abc" give 2.0. Any other string Float.parseFloat
	 * accepts, such as "-3" or "NaN", is kept as parsed.
	 */
	@Override
	public void setupValue(String value) {
		if (TextUtils.isEmpty(value)) {
			duration = DEFAULT_DURATION;
		} else {
			try {
				duration = Float.parseFloat(value);
			} catch (NumberFormatException e) {
				duration = DEFAULT_DURATION;
			}
		}
	}
}
