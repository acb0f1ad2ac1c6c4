/*
 * Parses a space-separated autoresizing mask into flag bits. After a view is built, it makes the
 * view fill its parent when its size depends on the parent, then registers parent hooks that feed
 * an OnAutoresizeLayoutListener built from those bits. A one-shot pre-draw hook lays the parent
 * out again when that shared listener reports a layout change. setupValue has to run before apply,
 * because the listener captures maskBitmap when it is created.
 */
package co.midalor.xmlscene.attr.impl;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import co.midalor.xmlscene.attr.AttributePriority;
import co.midalor.xmlscene.attr.IXMLScenePrioritizedAttribute;
import co.midalor.xmlscene.attr.autoresize_mask.AutoresizingMask;
import co.midalor.xmlscene.attr.autoresize_mask.OnAutoresizeLayoutListener;
import co.midalor.xmlscene.attr.dimention.PSizeDimension;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;
import co.midalor.xmlscene.view.impl.PCustomLayout;

public class PAutoresizingMaskAttribute implements IXMLScenePrioritizedAttribute {
	public static final String AUTORESIZING_MASK_SEPARATOR = " ";

	private int maskBitmap = AutoresizingMask.None.maskFlag;

	@Override
	public AttributePriority getPriority() {
		return AttributePriority.Low;
	}

	@Override
	public void setupValue(String value) {
		// Empty text keeps the previous mask. Otherwise the mask is rebuilt from None's flag, so
		// repeated calls do not accumulate flags.
		if (!TextUtils.isEmpty(value)) {
			String[] vals = value.split(AUTORESIZING_MASK_SEPARATOR);
			maskBitmap = AutoresizingMask.None.maskFlag;

			for (String val : vals) {
				AutoresizingMask mask;
				try {
					// Exact enum constant names are tried first. The aliases below are matched
					// case-insensitively only when that fails, and anything else, including the
					// empty token produced by two adjacent spaces, adds None's flag.
					mask = AutoresizingMask.valueOf(val);
				} catch (IllegalArgumentException e) {
					if ("height".equalsIgnoreCase(val)) {
						mask = AutoresizingMask.FlexibleHeight;
					} else if ("width".equalsIgnoreCase(val)) {
						mask = AutoresizingMask.FlexibleWidth;
					} else if ("margin-right".equalsIgnoreCase(val)) {
						mask = AutoresizingMask.FlexibleLeftMargin;
					} else if ("margin-left".equalsIgnoreCase(val)) {
						mask = AutoresizingMask.FlexibleRightMargin;
					} else if ("margin-top".equalsIgnoreCase(val)) {
						mask = AutoresizingMask.FlexibleBottomMargin;
					} else if ("margin-bottom".equalsIgnoreCase(val)) {
						mask = AutoresizingMask.FlexibleTopMargin;
					} else {
						mask = AutoresizingMask.None;
					}
				}
				maskBitmap = mask.setFlag(maskBitmap);
			}
		}
	}

	@Override
	public void onPreBuildView(Context context, IXMLSceneConcreteViewBuilder pBuilder, IXMLSceneConcreteViewBuilder builder) {
	}

	@Override
	public void apply(BuildingResult bResult) {
		if (bResult == null || bResult.view == null || bResult.builder == null) {
			return;
		}

		View parent = bResult.builder.getParentView();
		IXMLSceneConcreteViewBuilder pBuilder = bResult.builder.getParentBuilder();
		// && binds tighter than ||. The view is made to fill its parent when there is neither a
		// parent view nor a parent builder, or when the parent builder's own width or height
		// depends on its parent.
		if (parent == null && pBuilder == null || (pBuilder != null && (reliesOnParent(pBuilder.getWidth()) || reliesOnParent(pBuilder.getHeight())))) {
			setupViewMatchParentSize(bResult);
		}
		if (parent != null) {
			setupOnLayoutChangeListener(bResult);
		}
	}

	private void setupOnLayoutChangeListener(BuildingResult bResult) {
		View parent = bResult.builder.getParentView();

		// One listener instance is shared by both hooks, so the pre-draw hook queries the same
		// object that the layout-change hook feeds.
		OnAutoresizeLayoutListener listener = new OnAutoresizeLayoutListener(bResult, maskBitmap);

		final ViewTreeObserver vto = parent.getViewTreeObserver();
		if (vto != null) {
			vto.addOnPreDrawListener(new MyOnPreDrawListener(parent, listener));
		}


		parent.addOnLayoutChangeListener(new MyOnLayoutChangeListener(listener));
	}

	private static boolean reliesOnParent(PSizeDimension sizeDimension) {
		// True for a negative value, a percentage or an offset from the parent size, all of which
		// need the parent's size to resolve.
		return sizeDimension.value < 0 || sizeDimension.isPercent || sizeDimension.basedOnParentSize;
	}

	private static void setupViewMatchParentSize(BuildingResult bResult) {
		ViewGroup.LayoutParams params = bResult.view.getLayoutParams();
		if (params == null) {
			params = new PCustomLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		} else {
			// Non-positive values cover MATCH_PARENT (-1), WRAP_CONTENT (-2) and 0, so only
			// explicit positive sizes survive: width 200 with a WRAP_CONTENT height becomes 200 by
			// MATCH_PARENT.
			if (params.width <= 0) {
				params.width = ViewGroup.LayoutParams.MATCH_PARENT;
			}
			if (params.height <= 0) {
				params.height = ViewGroup.LayoutParams.MATCH_PARENT;
			}
		}
		bResult.view.setLayoutParams(params);
	}

	@Override
	public void apply(Context context, XMLSceneViewBuilder builder) {
	}

	private static final class MyOnPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
		private View view;
		private final OnAutoresizeLayoutListener onAutoresizeLayoutListener;
		/**
		 * Number of extra passes after this one. Each pass re-registers a fresh listener with one
		 * less, so 2 gives three runs; the two-argument constructor leaves 0, which gives a single
		 * run.
		 */
		private int listenerCount = 0;

		public MyOnPreDrawListener(View view, OnAutoresizeLayoutListener onAutoresizeLayoutListener) {
			this.view = view;
			this.onAutoresizeLayoutListener = onAutoresizeLayoutListener;
		}

		public MyOnPreDrawListener(View view, int listenerCount, OnAutoresizeLayoutListener onAutoresizeLayoutListener) {
			this.view = view;
			this.listenerCount = listenerCount;
			this.onAutoresizeLayoutListener = onAutoresizeLayoutListener;
		}

		@Override
		public boolean onPreDraw() {
			if (view == null) {
				return true;
			}

			if (onAutoresizeLayoutListener != null && onAutoresizeLayoutListener.isLayoutWasChanged()) {
				view.requestLayout();
				// Forces an immediate layout at the current bounds in addition to the request, so
				// the change takes effect before this draw pass.
				view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
			}


			final ViewTreeObserver vto = view.getViewTreeObserver();

			if (vto != null) {
				vto.removeOnPreDrawListener(this);
				if (listenerCount > 0) {
					vto.addOnPreDrawListener(new MyOnPreDrawListener(view, --listenerCount, onAutoresizeLayoutListener));
				}
			}


			view = null;
			return true;
		}
	}

	private static class MyOnLayoutChangeListener implements View.OnLayoutChangeListener {
		private final OnAutoresizeLayoutListener layoutChangeListener;

		public MyOnLayoutChangeListener(OnAutoresizeLayoutListener layoutChangeListener) {
			this.layoutChangeListener = layoutChangeListener;
		}

		/**
		 * Forwards every parent layout change to the shared listener; this hook is not removed
		 * anywhere here.
		 */
		@Override
		public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
			if (layoutChangeListener != null) {
				layoutChangeListener.onLayoutChange(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
			}
		}
	}
}
