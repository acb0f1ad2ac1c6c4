/*
 * Parses a comma-separated inset list given in dp. Before the view is built, it hands the
 * pixel-scaled insets to builders that implement IEdgeInsetsProvider. All the work happens in
 * setupValue and onPreBuildView; both apply methods are empty.
 */
package co.midalor.xmlscene.attr.impl;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;

import co.midalor.xmlscene.attr.AttrUtil;
import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

import java.util.regex.Pattern;

public class PEdgeInsetsAttribute implements IXMLSceneAttribute {

	private static final String PADDING_SEPARATOR = ",";
	private static final Pattern PADDING_SEPARATOR_PATTERN = Pattern.compile(PADDING_SEPARATOR);
	private static final Pattern WHITE_SPACES_PATTERN = Pattern.compile("\\s+");

	private Rect padding;

	@Override
	public void setupValue(String value) {
		if (!TextUtils.isEmpty(value)) {
			// Whitespace is stripped everywhere, so "10, 5" and "10,5" parse alike; empty text
			// keeps the previous padding.
			String normalizedValue = WHITE_SPACES_PATTERN.matcher(value).replaceAll("");
			normalizedValue = AttrUtil.removeBraces(normalizedValue);
			if (!TextUtils.isEmpty(normalizedValue)) {
				this.padding = new Rect();
				String[] paddings = PADDING_SEPARATOR_PATTERN.split(normalizedValue);
				// The order is top, left, bottom, right: "10,5,2.7" gives top 10, left 5, bottom 2
				// and right 0.
				padding.top = getPadding(paddings, 0);
				padding.left = getPadding(paddings, 1);
				padding.bottom = getPadding(paddings, 2);
				padding.right = getPadding(paddings, 3);
			}
		}
	}

	/**
	 * Missing or non-numeric entries give 0, and fractions are truncated toward zero, so "-1.5"
	 * gives -1.
	 */
	private int getPadding(String[] paddings, int index) {
		int result = 0;
		if (paddings.length > index) {
			try {
				result = Float.valueOf(paddings[index]).intValue();
			} catch (NumberFormatException ignore) {
			}
		}
		return result;
	}

	@Override
	public void onPreBuildView(Context context, IXMLSceneConcreteViewBuilder pBuilder, IXMLSceneConcreteViewBuilder builder) {
		if (builder instanceof IEdgeInsetsProvider) {
			// Converts dp to px with the display density, so left 5 at density 2 becomes 10. A
			// provider still receives a Rect with zero sides when no padding was parsed.
			float varFactor = context.getResources().getDisplayMetrics().density;
			Rect rect = new Rect();
			if (padding != null) {
				rect.left = Float.valueOf(padding.left * varFactor).intValue();
				rect.right = Float.valueOf(padding.right * varFactor).intValue();
				rect.top = Float.valueOf(padding.top * varFactor).intValue();
				rect.bottom = Float.valueOf(padding.bottom * varFactor).intValue();
			}
			((IEdgeInsetsProvider) builder).setEdgeInsets(rect);
		}
	}

	@Override
	public void apply(BuildingResult bResult) {
	}

	@Override
	public void apply(Context context, XMLSceneViewBuilder builder) {
	}

	public interface IEdgeInsetsProvider {
		void setEdgeInsets(Rect edgeInsets);

		Rect getEdgeInsets();
	}
}
