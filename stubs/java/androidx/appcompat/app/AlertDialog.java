// Stand-in for androidx.appcompat (AlertDialog): builds the platform's alert dialog.
package androidx.appcompat.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListAdapter;

public class AlertDialog {
    public static class Builder {
        private final android.app.AlertDialog.Builder mBuilder;

        public Builder(Context context) {
            mBuilder = new android.app.AlertDialog.Builder(context);
        }

        public Builder setSingleChoiceItems(ListAdapter adapter, int checkedItem, DialogInterface.OnClickListener listener) {
            mBuilder.setSingleChoiceItems(adapter, checkedItem, listener);
            return this;
        }

        public Builder setCustomTitle(View customTitleView) {
            mBuilder.setCustomTitle(customTitleView);
            return this;
        }

        /**
         * Returns the platform's android.app.AlertDialog, whereas androidx returns its own
         * AlertDialog.
         */
        public android.app.AlertDialog show() {
            return mBuilder.show();
        }
    }
}
