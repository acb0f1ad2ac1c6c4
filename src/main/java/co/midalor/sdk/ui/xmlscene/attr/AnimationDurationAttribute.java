package co.midalor.sdk.ui.xmlscene.attr;

import co.midalor.xmlscene.attr.impl.PAnimationDurationAttribute;

/**
 * The duration, in seconds, of a progress view's animation.
 */
public class AnimationDurationAttribute extends PAnimationDurationAttribute {
}
