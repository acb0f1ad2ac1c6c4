/*
 * Sets the hint text of a built text view, or of the text view held by an ITextViewContainer.
 * apply(Context, XMLSceneViewBuilder) stores the builder's assets context so the hint can be
 * resolved through it; without one, the raw value is used as the hint.
 */
package co.midalor.xmlscene.attr.impl;

import android.content.Context;
import android.widget.TextView;

import co.midalor.xmlscene.IAssetsContext;
import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.ITextViewContainer;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

public class PPlaceholderAttribute implements IXMLSceneAttribute {

	private String hint;
	private IAssetsContext assetsContext;	
	
    @Override
    public void setupValue(String value) {
        // Kept as given; it is only resolved at apply time, once the assets context is known.
        hint = value;
    }

    @Override
    public void apply(BuildingResult buildingResult) {
        if (buildingResult == null) {
            return;
        }
        TextView textView = null;
        // Views that are neither kind leave textView null, and setupHint then does nothing.
        if (buildingResult.view instanceof TextView) {
            textView = (TextView) buildingResult.view;
        } else if (buildingResult.view instanceof ITextViewContainer) {
            textView = ((ITextViewContainer) buildingResult.view).getTextView();
        }
        setupHint(textView);
    }

    private void setupHint(TextView textView) {
        if (textView == null) {
            return;
        }
        if (assetsContext == null) {
            textView.setHint(hint);
        } else {
            textView.setHint(assetsContext.getString(textView.getContext(),  hint));
        }
    }

    @Override
    public void apply(Context context, XMLSceneViewBuilder xmlSceneViewBuilder) {
        if (xmlSceneViewBuilder != null) {
            assetsContext = xmlSceneViewBuilder.getAssetsContext();
        }
    }

	@Override
	public void onPreBuildView(Context context,
			IXMLSceneConcreteViewBuilder parentBuilder,
			IXMLSceneConcreteViewBuilder concreteViewBuilder) {
		
	}

}
