package co.midalor.xmlscene.ui.view;

import android.content.Context;
import android.widget.ProgressBar;

/**
 * An indeterminate progress bar that keeps the length, in milliseconds, of one pass of its frame
 * animation.
 */
public class PProgressBar extends ProgressBar {

    public static final float DEFAULT_ANIMATION_DURATION = 2000.f;

    private float animationDuration = DEFAULT_ANIMATION_DURATION;

    public PProgressBar(Context context) {
        super(context);
        setIndeterminate(true);
    }

    public float getAnimationDuration() {
        return animationDuration;
    }

    public void setAnimationDuration(float animationDuration) {
        this.animationDuration = animationDuration;
    }
}
