// Stand-in for androidx.activity (ComponentDialog): the platform dialog, whose back dispatcher it keeps.
package androidx.activity;

import android.app.Dialog;
import android.content.Context;

public class ComponentDialog extends Dialog {
    public ComponentDialog(Context context) {
        super(context);
    }
}
