/*
 * Builds the on/off switch view for scene XML, and each new switch starts on.
 */
package co.midalor.bigfishscenepack.widget;

import android.content.Context;
import android.widget.Switch;

import co.midalor.xmlscene.view.impl.AbsPConcreteViewBuilder;

/**
 * An on/off switch, on at first.
 */
public class SwitchWidgetBuilder extends AbsPConcreteViewBuilder<Switch> {

    @Override
    protected Switch createNewView(Context context) {
        Switch view = new Switch(context);
        // Because the switch starts checked, a form read without any touch reports true.
        view.setChecked(true);
        return view;
    }
}
