package co.midalor.sdk.ui.xmlscene.builder.widget;

import co.midalor.xmlscene.view.impl.AbsPWidgetBuilder;

/**
 * A widget made of the elements inside it; its scene binds the taps.
 */
public class EmailRecommendWidget extends AbsPWidgetBuilder {
}
