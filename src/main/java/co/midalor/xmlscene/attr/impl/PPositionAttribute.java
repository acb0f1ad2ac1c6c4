/*
 * Pins a built view to one side of its parent by editing its existing layout params: gravity for
 * linear-layout params, an align-parent rule for PCustomLayout params. Views with other params, or
 * with none yet, are left as they are.
 */
package co.midalor.xmlscene.attr.impl;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;
import co.midalor.xmlscene.view.impl.PCustomLayout;

public class PPositionAttribute implements IXMLSceneAttribute {

	enum Position {
		left, right, top, bottom
	}

	private Position position;

	@Override
	public void setupValue(String value) {
		// Empty and unrecognised values fall back to left; Enum.valueOf is case-sensitive, so
		// "Left" also ends up as left.
		if (TextUtils.isEmpty(value)) {
			position = Position.left;
		} else {
			try {
				position = Position.valueOf(value);
			} catch (IllegalArgumentException e) {
				position = Position.left;
			}
		}
	}

	@Override
	public void apply(Context context, XMLSceneViewBuilder xmlSceneViewBuilder) {
	}

	@Override
	public void apply(BuildingResult buildingResult) {
		if (buildingResult == null || buildingResult.view == null) {
			return;
		}
		ViewGroup.LayoutParams layoutParams = buildingResult.view
				.getLayoutParams();
		if (layoutParams == null) {
			return;
		}
		if (layoutParams instanceof LinearLayout.LayoutParams) {
			applyPosition((LinearLayout.LayoutParams) layoutParams);
		} else if (layoutParams instanceof PCustomLayout.LayoutParams) {
			applyPosition((PCustomLayout.LayoutParams) layoutParams);
		}
		// The params are changed in place, so a layout pass is requested for the change to take
		// effect.
		buildingResult.view.requestLayout();
		buildingResult.view.invalidate();
	}

	private void applyPosition(PCustomLayout.LayoutParams params) {
		// -1 marks that no rule was chosen; the align-parent constants are never negative.
		int ruleFlag = -1;
		switch (position) {
		case left:
			ruleFlag = RelativeLayout.ALIGN_PARENT_LEFT;
			break;
		case right:
			ruleFlag = RelativeLayout.ALIGN_PARENT_RIGHT;
			break;
		case top:
			ruleFlag = RelativeLayout.ALIGN_PARENT_TOP;
			break;
		case bottom:
			ruleFlag = RelativeLayout.ALIGN_PARENT_BOTTOM;
			break;
		}
		if (ruleFlag != -1) {
			params.addRule(ruleFlag);
		}
	}

	private void applyPosition(LinearLayout.LayoutParams params) {
		switch (position) {
		case left:
			// Gravity is assigned rather than combined, so any earlier gravity on the params is
			// replaced.
			params.gravity = Gravity.LEFT;
			break;
		case right:
			params.gravity = Gravity.RIGHT;
			break;
		case top:
			params.gravity = Gravity.TOP;
			break;
		case bottom:
			params.gravity = Gravity.BOTTOM;
			break;
		}
	}

	@Override
	public void onPreBuildView(Context context,
			IXMLSceneConcreteViewBuilder parentBuilder,
			IXMLSceneConcreteViewBuilder concreteViewBuilder) {
		
	}
}
