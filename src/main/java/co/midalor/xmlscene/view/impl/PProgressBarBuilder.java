/*
 * Builds an indeterminate PProgressBar, which keeps the default animation duration, for progress
 * elements.
 */
package co.midalor.xmlscene.view.impl;

import android.content.Context;

import co.midalor.xmlscene.ui.view.PProgressBar;

public class PProgressBarBuilder extends AbsPConcreteViewBuilder<PProgressBar> {

    @Override
    protected PProgressBar createNewView(Context context) {
        return new PProgressBar(context);
    }
}
