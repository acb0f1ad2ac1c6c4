/*
 * Each call builds a new view from the widget, styles it with the CSS engine if one is set, writes
 * the message into its "toast-label" text view and shows it as a long toast. setMessage must be
 * called before showWidget for the text to appear. A label that is not a TextView is left
 * untouched.
 */
package co.midalor.sdk.ui.xmlscene.builder.widget;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import co.midalor.xmlscene.util.XMLSceneUtils;
import co.midalor.xmlscene.view.impl.AbsPWidgetBuilder;

import com.valrabex.cssengine.CSSEngine;

public class WelcomeBackToastWidget extends AbsPWidgetBuilder {

    private static final String TAG = WelcomeBackToastWidget.class.getSimpleName();
    /**
     * Replaced on every showWidget call, so it holds only the most recently built view.
     */
    private View currentToastView;
    public static final String PEGASUS_XML_TAG = "welcome-back-toast-widget";
    public static final String XML_RESOURCE_NAME = "WelcomeBackToastWidget.xml";
    public static final String CSS_RESOURCE_NAME = "WelcomeBackToastWidget.css";
    private CSSEngine mCssEngine;
    private String message;
    private boolean isUserName;

    public void showWidget(Context context) {

        currentToastView = this.createNewView(context);

        if (currentToastView != null) {
            if (mCssEngine != null) {
                this.mCssEngine.applyToHierarchy(currentToastView);
            }
            setupTextViewInsideWidget(currentToastView);
            Toast toast = new Toast(context);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(currentToastView);
            toast.show();
        }

        // The previous building result is reset whether or not a view was built.
        resetPreviousBuildingResult();
    }

    protected void setupTextViewInsideWidget(View view) {
        View toastLabel = XMLSceneUtils.findXMLViewById(view, "toast-label");

        if(toastLabel instanceof TextView) {
           TextView textView = (TextView) toastLabel;
           // The bitwise OR adds these flags and keeps any input type flags already set.
           textView.setInputType(textView.getInputType() | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
           textView.setEllipsize(TextUtils.TruncateAt.END);

           // In user-name mode, the label's own text serves as the format, with each "%@" turned
           // into "%s". For example, "Welcome back, %@!" with message "Sam" becomes "Welcome back,
           // Sam!". Otherwise the message replaces the text outright.
           if(isUserName)
               textView.setText(String.format(((textView.getText().toString()).replace("%@", "%s")), message));
           else
               textView.setText(message);
        }
    }

    public void setMessage(String message, boolean isUserName) {
        this.message = message;
        this.isUserName = isUserName;
    }

    public void setCssEngine(CSSEngine cssEngine) {
        this.mCssEngine = cssEngine;
    }
}
