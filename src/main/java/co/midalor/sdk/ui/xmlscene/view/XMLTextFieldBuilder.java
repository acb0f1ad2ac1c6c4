package co.midalor.sdk.ui.xmlscene.view;

import android.content.Context;
import android.graphics.Color;
import android.widget.EditText;

import co.midalor.xmlscene.view.impl.PTextFieldBuilder;

/**
 * A text field without the platform's own underline and padding, so the scene's images for the
 * empty, focused and error states show around it.
 */
public class XMLTextFieldBuilder extends PTextFieldBuilder {

    @Override
    protected EditText createNewView(Context context) {
        EditText editText = super.createNewView(context);
        editText.setBackgroundColor(Color.TRANSPARENT);
        editText.setPadding(0, 0, 0, 0);
        return editText;
    }
}
