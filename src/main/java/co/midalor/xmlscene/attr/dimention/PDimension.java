/*
 * Immutable width or height spec that may be absolute, a percentage of the parent size, or an
 * offset added to the parent size. The shorter constructors and the copy constructor all delegate
 * to the four-argument one, and getValue resolves the spec against a given parent size.
 */
package co.midalor.xmlscene.attr.dimention;

public class PDimension {
	public static final int DIMENSION_DEFAULT_VALUE = -2;

	public enum DimensionType {
		WIDTH, HEIGHT
	}

	public final DimensionType dimensionType;
	public final float value;
	public final boolean isPercent;
	public final boolean basedOnParentSize;

	public PDimension(DimensionType dimensionType) {
		this(dimensionType, DIMENSION_DEFAULT_VALUE);
	}

	public PDimension(DimensionType dimensionType, float value) {
		this(dimensionType, value, false);
	}

	public PDimension(DimensionType dimensionType, float value, boolean isPercent) {
		this(dimensionType, value, isPercent, false);
	}

	public PDimension(DimensionType dimensionType, float value, boolean isPercent, boolean basedOnParentSize) {
		this.dimensionType = dimensionType;
		this.value = value;
		this.isPercent = isPercent;
		this.basedOnParentSize = basedOnParentSize;
	}

	public PDimension(PDimension pDimension) {
		this(pDimension.dimensionType, pDimension.value, pDimension.isPercent, pDimension.basedOnParentSize);
	}

	public float getPercentageValue(float parentSize) {
		return parentSize * value / 100f;
	}

	/**
	 * The percentage is applied first, then the parent offset: with parent 400, value -10,
	 * isPercent and basedOnParentSize, the result is 400 + (-40) = 360.
	 */
	public float getValue(float parentSize) {
		float pureValue = value;
		if (isPercent) {
			pureValue = getPercentageValue(parentSize);
		}

		if (basedOnParentSize) {
			return parentSize + pureValue;
		} else {
			return pureValue;
		}
	}
}
