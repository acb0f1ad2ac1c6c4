package co.midalor.xmlscene.view;

import android.widget.TextView;

/**
 * A view whose text attributes go to a text view inside it.
 */
public interface ITextViewContainer {

    TextView getTextView();
}
