/*
 * Parses a font spec of the form "name size" and applies a typeface and a screen-scaled pixel size
 * to a built TextView, or to the TextView inside an ITextViewContainer. apply(Context,
 * XMLSceneViewBuilder) resolves the typeface, from Typeface.DEFAULT for the name "system" and from
 * the assets context otherwise. It must run before apply(BuildingResult), which only passes the
 * stored typeface on and otherwise hands setTypeface a null.
 */
package co.midalor.xmlscene.attr.impl;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.TextView;

import co.midalor.xmlscene.IAssetsContext;
import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.util.XMLSceneUtils;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.ITextViewContainer;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

public class PFontAttribute implements IXMLSceneAttribute {
	public static final String DEFAULT_FONT = "system 14.0";
	public static final String SYSTEM_IOS_FONT_NAME = "system";
	public static final String FONT_TYPE_SEPARATOR = "-";
	public static final String FONT_SIZE_SEPARATOR = " ";
	private static final String TAG = "PFontAttribute";

	private String fontName = SYSTEM_IOS_FONT_NAME;
	private FontType fontType = FontType.normal;
	private Float fontSize = 14f;
	private Typeface typeface;

	@Override
	public void setupValue(String value) {
		// Every call starts again from the name "system", normal style and size 14, so a partial
		// spec does not inherit values from an earlier call.
		fontName = SYSTEM_IOS_FONT_NAME;
		fontType = FontType.normal;
		fontSize = 14f;

		if (TextUtils.isEmpty(value)) {
			return;
		}

		// Splits on single spaces, so "Arial 16" gives the name Arial and size 16. "Arial  16"
		// yields an empty second token that fails to parse and leaves the size at 14, and tokens
		// past the second are ignored.
		String[] compArgs = value.split(FONT_SIZE_SEPARATOR);

		if (compArgs.length > 0) {
			parseFontParameters(compArgs[0]);
		}

		if (compArgs.length > 1) {
			try {
				fontSize = Float.parseFloat(compArgs[1]);
			} catch (NumberFormatException ignore) {
				fontSize = 14f;
			}
		}

	}

	private void parseFontParameters(String fontDesc) {
		// parse font description
		fontName = fontDesc;
	}


	@Override
	public void onPreBuildView(Context context, IXMLSceneConcreteViewBuilder pBuilder, IXMLSceneConcreteViewBuilder builder) {
	}

	@Override
	public void apply(BuildingResult bResult) {
		if (bResult == null) {
			return;
		}
		if (bResult.view instanceof TextView) {
			setupValues((TextView) bResult.view);
		} else if (bResult.view instanceof ITextViewContainer) {
			setupValues(((ITextViewContainer) bResult.view).getTextView());
		}
	}

	private void setupValues(TextView textView) {
		if (textView == null) {
			return;
		}
		textView.setTypeface(typeface);
		DisplayMetrics dm = textView.getResources().getDisplayMetrics();
		float fontSize;
		if (dm.heightPixels > dm.widthPixels) {
			// Scales by the shorter screen side relative to XMLSceneUtils.fixedScaleHeight, so the
			// size follows the screen width in portrait and the height in landscape. For example,
			// 14 with the shorter side equal to fixedScaleHeight and textScaleHeight 1 gives 14
			// px.
			fontSize = this.fontSize * (dm.widthPixels / ((float) XMLSceneUtils.fixedScaleHeight)) * XMLSceneUtils.textScaleHeight;
		} else {
			fontSize = this.fontSize * (dm.heightPixels / ((float) XMLSceneUtils.fixedScaleHeight)) * XMLSceneUtils.textScaleHeight;
		}
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
	}

	public enum FontType {
		bold {
			@Override
			protected int getType() {
				return Typeface.BOLD;
			}
		},
		italic {
			@Override
			protected int getType() {
				return Typeface.ITALIC;
			}
		},
		normal {
			@Override
			protected int getType() {
				return Typeface.NORMAL;
			}
		},
		bold_italic {
			@Override
			protected int getType() {
				return Typeface.BOLD_ITALIC;
			}
		};

		protected abstract int getType();
	}

	@Override
	public void apply(Context context, XMLSceneViewBuilder builder) {
		if (SYSTEM_IOS_FONT_NAME.equals(fontName)) {
			typeface = Typeface.create(Typeface.DEFAULT, fontType.getType());
		} else {
			IAssetsContext assetsContext = builder.getAssetsContext();
			if (assetsContext != null) {
				typeface = assetsContext.getFont(context, fontName, fontType.getType());
			}
			// Falls back to the default typeface in the requested style when there is no assets
			// context or when it returns no font.
			if (typeface == null) {
				typeface = Typeface.create(Typeface.DEFAULT, fontType.getType());
			}
		}
	}
}
