/*
 * Sets the text of a built TextView, or of an ITextViewContainer's TextView, from the attribute
 * value. apply(Context, XMLSceneViewBuilder) captures the builder's assets context.
 * apply(BuildingResult) then shows the value as written, or uses it as a key into that context.
 * The context-capturing apply must run first for the lookup to happen.
 */
package co.midalor.xmlscene.attr.impl;

import android.content.Context;
import android.widget.TextView;

import co.midalor.xmlscene.IAssetsContext;
import co.midalor.xmlscene.attr.AttributePriority;
import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.attr.IXMLScenePrioritizedAttribute;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.ITextViewContainer;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

public class PTextAttribute implements IXMLSceneAttribute, IXMLScenePrioritizedAttribute {

	private String text;
	private IAssetsContext assetsContext;

	@Override
	public AttributePriority getPriority() {
		return AttributePriority.Low;
	}

	@Override
	public void setupValue(String attrValue) {
		text = attrValue;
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

			setupText(textView);
		}
	}

	private void setupText(TextView textView) {

		if (textView == null) {
			return;
		}

		// With no assets context the raw attribute value is displayed; otherwise it is passed with
		// the view's context to getString, and the returned string is shown.
		if (assetsContext == null) {
			textView.setText(text);
		} else {
			textView.setText(assetsContext.getString(textView.getContext(), text));
		}
	}

	@Override
	public void apply(Context context, XMLSceneViewBuilder builder) {
		// A null builder leaves any previously captured context in place.
		if (builder != null) {			
			this.assetsContext = builder.getAssetsContext();
		}
	}
}
