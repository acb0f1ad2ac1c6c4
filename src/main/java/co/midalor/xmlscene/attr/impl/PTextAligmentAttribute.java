/*
 * Maps an alignment word from the XML to a Gravity value and applies it to the text of the built
 * view. setupValue picks the gravity from the Alignment constants. apply(BuildingResult) sets that
 * gravity on the view itself when it is a TextView, or on the TextView of an ITextViewContainer;
 * other views are left unchanged.
 */
package co.midalor.xmlscene.attr.impl;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;

import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.ITextViewContainer;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

public class PTextAligmentAttribute implements IXMLSceneAttribute {

	/**
	 * Stays NO_GRAVITY when the value is empty or matches no alignment name, and apply then sets
	 * NO_GRAVITY on the text.
	 */
	private int gravity = Gravity.NO_GRAVITY;
	
	/* Text alignment names used in XML and their gravity values. */
	public enum Alignment {
		Center("center") {
			@Override
			protected int getGravity() {
				return Gravity.CENTER;
			}			
		},
		Left("left") {
			@Override
			protected int getGravity() {
				// Left and Right fix the horizontal edge and center the text vertically, while
				// Center centers it on both axes.
				return Gravity.LEFT | Gravity.CENTER_VERTICAL;
			}			
		},		
		Right("right") {
			@Override
			protected int getGravity() {
				return Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			}			
		};

		public final String alignmentStrName; 	

		Alignment(String name) {
			alignmentStrName = name;
		}
		
		protected abstract int getGravity();

	}
	
	@Override
	public void setupValue(String attrValue) {
		if (TextUtils.isEmpty(attrValue)) {
			return;
		}

		// Matching ignores case, so "LEFT" and "left" both select Left; the names differ, so at
		// most one constant matches.
		for (final Alignment a : Alignment.values()) {
			if (a.alignmentStrName.equalsIgnoreCase(attrValue)) {
				gravity = a.getGravity();
			}
		}
	}

	@Override
	public void onPreBuildView(Context context, IXMLSceneConcreteViewBuilder parent, IXMLSceneConcreteViewBuilder current) {
	
	}

	@Override
	public void apply(BuildingResult result) {

		if (result != null) {

			final TextView textView;
			if (result.view instanceof TextView) {
				textView = (TextView) result.view;
			} else if (result.view instanceof ITextViewContainer) {
				textView = ((ITextViewContainer) result.view).getTextView();
			} else {
				textView = null;
			}

			setupGravity(textView);
		}
	}

	private void setupGravity(TextView textView) {
		if (textView == null) {
			return;
		}
		textView.setGravity(gravity);
	}

	@Override
	public void apply(Context context, XMLSceneViewBuilder builder) {
		// do nothing
	}
}
