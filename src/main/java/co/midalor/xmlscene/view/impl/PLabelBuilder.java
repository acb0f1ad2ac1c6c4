/*
 * Builds a TextView for label elements and applies the global text view mode, so padding can be
 * removed.
 */
package co.midalor.xmlscene.view.impl;

import android.content.Context;
import android.widget.TextView;

import co.midalor.xmlscene.util.XMLSceneUtils;

public class PLabelBuilder extends AbsPConcreteViewBuilder<TextView> {

    @Override
    protected TextView createNewView(Context context) {
        TextView textView = new TextView(context);
        XMLSceneUtils.setupTextView(textView);
        return textView;
    }
}
