/*
 * Reads an animation duration in seconds from a scene attribute and applies it to a built
 * ProgressBar. A PProgressBar gets the total duration, and an indeterminate AnimationDrawable is
 * rebuilt so that its frames share that total evenly. Only apply(BuildingResult) does work; the
 * pre-build hook and the builder hook are empty.
 */
package co.midalor.xmlscene.attr.impl;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.widget.ProgressBar;

import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.ui.view.PProgressBar;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

public class PAnimationDurationAttribute implements IXMLSceneAttribute {

	public PAnimationDurationAttribute() {
	}

	public static final int DEFAULT_ANIMATION_DURATION = 0;

	protected float animationDuration = DEFAULT_ANIMATION_DURATION;

	@Override
	public void setupValue(String value) {
		if (TextUtils.isEmpty(value)) {
			animationDuration = DEFAULT_ANIMATION_DURATION;
			return;
		}
		try {
			// Seconds become milliseconds, so "0.5" gives 500; empty or non-numeric text falls
			// back to 0.
			animationDuration = Float.valueOf(value) * 1000;
		} catch (NumberFormatException ignore) {
			animationDuration = DEFAULT_ANIMATION_DURATION;
		}
	}

	@Override
	public void onPreBuildView(Context context, IXMLSceneConcreteViewBuilder pBuilder, IXMLSceneConcreteViewBuilder builder) {
	}

	@Override
	public void apply(BuildingResult bResult) {
		if (bResult != null && bResult.view instanceof ProgressBar) {

			apply((ProgressBar) bResult.view);
		}
	}

	@Override
	public void apply(Context context, XMLSceneViewBuilder builder) {
	}

	private void apply(ProgressBar progressBar) {
		if (progressBar instanceof PProgressBar) {
			((PProgressBar) progressBar).setAnimationDuration(animationDuration);
		}
		if (progressBar.getIndeterminateDrawable() instanceof AnimationDrawable) {
			AnimationDrawable animationDrawable = (AnimationDrawable) progressBar.getIndeterminateDrawable();
			// A new drawable is built instead of editing the old one; it reuses the same frame
			// drawables in order and loops instead of playing once.
			AnimationDrawable newAnimation = new AnimationDrawable();
			newAnimation.setOneShot(false);
			int frameCount = animationDrawable.getNumberOfFrames();
			// Float division, then truncation: 500 ms over 3 frames gives 166 ms each. With no
			// frames the loop adds nothing.
			int duration = Float.valueOf(animationDuration / frameCount).intValue();

			for (int i = 0; i < frameCount; i++) {
				newAnimation.addFrame(animationDrawable.getFrame(i), duration);
			}

			progressBar.setIndeterminateDrawable(newAnimation);
		}
	}

}
