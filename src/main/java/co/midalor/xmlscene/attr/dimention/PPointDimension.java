/*
 * Position along one axis, resolved to pixels by calculate: absolute values are taken as dp and
 * converted with the display density, while percentages are taken of the parent size without
 * conversion.
 */
package co.midalor.xmlscene.attr.dimention;

import android.content.Context;
import android.util.TypedValue;

public class PPointDimension extends PDimension {
	public static final int DEFAULT_POINT_VALUE = 0;

	public PPointDimension(DimensionType dimensionType) {
		this(dimensionType, DEFAULT_POINT_VALUE);
	}

	public PPointDimension(DimensionType dimensionType, float value) {
		super(dimensionType, value);
	}

	public PPointDimension(DimensionType dimensionType, float value, boolean isPercent, boolean basedOnParentSize) {
		super(dimensionType, value, isPercent, basedOnParentSize);
	}

	public PPointDimension(PDimension pDimension) {
		super(pDimension);
	}

	public float calculate(Context context, float parentSize, float startPoint) {
		float convertedValue = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources()
				.getDisplayMetrics());

		if (isPercent) {
			return getPercentageValue(parentSize);
		} else {
			if (basedOnParentSize) {
				// Counts in from the parent's end: parent 1000 px, value 20 dp at density 2 (40
				// px) and startPoint 100 give 1000 - 40 - 100 = 860.
				return parentSize - convertedValue - startPoint;
			} else {
				return convertedValue;
			}
		}
	}
}
