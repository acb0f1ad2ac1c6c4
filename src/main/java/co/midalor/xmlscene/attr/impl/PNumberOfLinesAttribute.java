/*
 * Limits how many lines a TextView shows, switching text-class input to multi-line when more than
 * one line is allowed.
 */
package co.midalor.xmlscene.attr.impl;

import android.content.Context;
import android.text.InputType;
import android.widget.TextView;

import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

public class PNumberOfLinesAttribute implements IXMLSceneAttribute {

	public static final String DEFAULT = "1";
	private Integer lines;

	@Override
	public void setupValue(String value) {
		try {
			lines = Integer.parseInt(value);
			// Negative or unparseable values become null, and apply then leaves the view alone.
			if (lines < 0) {
				lines = null;
			}
		} catch (NumberFormatException e) {
			lines = null;
		}
	}

	@Override
	public void apply(Context context, XMLSceneViewBuilder xmlSceneViewBuilder) {
	}

	@Override
	public void apply(BuildingResult buildingResult) {
		if (lines != null && buildingResult != null
				&& buildingResult.view instanceof TextView) {
			TextView tv = (TextView) buildingResult.view;
			if (lines > 1) {
				tv.setMaxLines(lines);
				tv.setInputType(multiLineInputType(tv.getInputType()));
			} else if (lines == 0) {
				tv.setMaxLines(Integer.MAX_VALUE);
				tv.setInputType(multiLineInputType(tv.getInputType()));
			} else if (lines == 1) {
				tv.setSingleLine();
			}
		}
	}

	private static int multiLineInputType(int inputType) {
		// Input classes other than text, such as number or phone, are returned unchanged; a zero
		// class (TYPE_NULL) or the text class gets the text class plus the multi-line flag.
		int inputClass = inputType & InputType.TYPE_MASK_CLASS;
		if (inputClass != 0 && inputClass != InputType.TYPE_CLASS_TEXT) {
			return inputType;
		}
		return inputType | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_CLASS_TEXT;
	}

	@Override
	public void onPreBuildView(Context context,
			IXMLSceneConcreteViewBuilder parentBuilder,
			IXMLSceneConcreteViewBuilder concreteViewBuilder) {
		
	}

}
