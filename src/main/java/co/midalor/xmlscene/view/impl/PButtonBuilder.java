/*
 * Builds a plain Button and applies the global text view mode, which can strip its padding.
 */
package co.midalor.xmlscene.view.impl;

import android.content.Context;
import android.widget.Button;

import co.midalor.xmlscene.util.XMLSceneUtils;

public class PButtonBuilder extends AbsPConcreteViewBuilder<Button> {

    @Override
    protected Button createNewView(Context context) {
        Button button = new Button(context);
        XMLSceneUtils.setupTextView(button);
        return button;
    }
}
