/*
 * Builds an EditText limited to one line. The text view mode is applied after setSingleLine, so a
 * NOPADDING setting zeroes the padding last.
 */
package co.midalor.xmlscene.view.impl;

import android.content.Context;
import android.widget.EditText;

import co.midalor.xmlscene.util.XMLSceneUtils;

/**
 * A one-line text entry field.
 */
public class PTextFieldBuilder extends AbsPConcreteViewBuilder<EditText> {

    @Override
    protected EditText createNewView(Context context) {
        EditText editText = new EditText(context);
        editText.setSingleLine(true);
        XMLSceneUtils.setupTextView(editText);
        return editText;
    }
}
