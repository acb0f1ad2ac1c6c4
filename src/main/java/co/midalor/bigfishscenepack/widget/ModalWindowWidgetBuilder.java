package co.midalor.bigfishscenepack.widget;

import co.midalor.xmlscene.view.impl.AbsPWidgetBuilder;

/**
 * The frame of a modal window: the elements inside it, styled by ModalWindowWidget.css.
 */
public class ModalWindowWidgetBuilder extends AbsPWidgetBuilder {
}
