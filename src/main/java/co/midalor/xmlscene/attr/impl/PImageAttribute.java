/*
 * Sets a bitmap loaded through the assets context as the image of a built view. apply(Context,
 * XMLSceneViewBuilder) stores the builder's assets context, and apply(BuildingResult) later loads
 * imageUri through it and picks a setup by view type. Image views and text views get the bitmap
 * wrapped in a StateListDrawable keyed by getState(). Progress bars get an indeterminate drawable
 * instead: numbered sibling files are tried first and played as a looping animation, with the
 * single bitmap used when none exist.
 */
package co.midalor.xmlscene.attr.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.StateSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.midalor.xmlscene.IAssetsContext;
import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.ui.view.PProgressBar;
import co.midalor.xmlscene.util.Files;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

import java.io.File;
import java.util.ArrayList;

public class PImageAttribute implements IXMLSceneAttribute {

	private static final String animationDrawableNumberSeparator = "_";
	private static final String ninePatchExtension = ".9";
	private static final String extensionSeparator = ".";
	private IAssetsContext assetsContext;
	private String imageUri;
	/**
	 * State under which the new image is registered; the wild card matches every view state, and
	 * subclasses can change it by overriding getState().
	 */
	private int[] state = StateSet.WILD_CARD;

	@Override
	public void setupValue(String value) {
		imageUri = value;
	}

	@Override
	public void apply(BuildingResult buildingResult) {
		// Needs assetsContext from apply(Context, XMLSceneViewBuilder) first; without it, or with
		// no URI, the view is left unchanged.
		if (buildingResult == null || buildingResult.view == null
				|| assetsContext == null || TextUtils.isEmpty(imageUri)) {
			return;
		}
		setImage(
				buildingResult.view,
				assetsContext.getImage(
						buildingResult.view.getContext(), imageUri));
	}

	private void setImage(View view, Bitmap image) {
		// A bitmap that fails to load yields a null drawable, which still goes through the
		// per-view setup.
		BitmapDrawable d = image != null ? new BitmapDrawable(view.getContext()
				.getResources(), image) : null;
		if (view instanceof ImageView) {
			setupView((ImageView) view, d);
		} else if (view instanceof TextView) {
			setupView((TextView) view, d);
		} else if (view instanceof ProgressBar) {
			setupView((ProgressBar) view, d);
		}
	}

	private void setupView(ProgressBar view, BitmapDrawable d) {
		final File imageFile = new File(imageUri);
		final String fileName = imageFile.getName();
		// dirPath is everything before the last separator, or empty for a bare file name, so frame
		// paths stay in the same directory as the given image.
		final int separatorIndex = imageUri.lastIndexOf(File.separator);
		String dirPath = (separatorIndex < 0) ? "" : imageUri.substring(0,
				separatorIndex);
		String fileNameNoExtension = Files.getNameWithoutExtension(fileName);
		String extension = "";
		if (!fileNameNoExtension.equals("")) {
			extension = Files.getFileExtension(fileName);
			if (!TextUtils.isEmpty(extension)) {
				extension = extensionSeparator + extension;
			}
		}
		// A .9 suffix left on the base name is moved into the extension so the frame number lands
		// before it: dir "anim", base "spin", extension ".9.png" and frame 2 give
		// "anim/spin_2.9.png".
		if (fileNameNoExtension.endsWith(ninePatchExtension)) {
			extension = ninePatchExtension + extension;
			fileNameNoExtension = Files
					.getNameWithoutExtension(fileNameNoExtension);
		}

		// Load numbered frames (name_1, name_2, ...) until one is missing
		ArrayList<Drawable> drawableList = new ArrayList<Drawable>();
		int i = 1;
		if (assetsContext != null) {
			// Frames are requested from 1 upward, and the loop ends at the first one the assets
			// context returns no bitmap for, so a gap in the numbering ends the sequence.
			while (true) {
				String fileToLoad = createAnimationDrawableFilePath(dirPath,
						fileNameNoExtension, extension, i);
				Bitmap image = assetsContext.getImage(view.getContext(), fileToLoad);
				if (image == null) {
					break;
				} else {
					drawableList.add(new BitmapDrawable(image));
					++i;
				}
			}
		}

		float animationDuration = 2000.f;
		if (view instanceof PProgressBar) {
			animationDuration = ((PProgressBar) view).getAnimationDuration();

		}
		if (drawableList.size() > 0) {
			AnimationDrawable drawable = new AnimationDrawable();
			// The total duration is split evenly and truncated: 2000 ms over 3 frames gives 666 ms
			// per frame.
			int duration = Float.valueOf(
					animationDuration / drawableList.size()).intValue();
			for (Drawable item : drawableList) {
				drawable.addFrame(item, duration);
			}
			drawable.setOneShot(false);
			view.setIndeterminateDrawable(drawable);
		} else {
			// With no numbered frames the plain bitmap from imageUri is used, or null if it failed
			// to load.
			view.setIndeterminateDrawable(d);
		}
	}

	private static String createAnimationDrawableFilePath(String dirPath,
			String fileName, String extension, int number) {
		StringBuilder filePath = new StringBuilder();

		if (!TextUtils.isEmpty(dirPath)) {
			filePath.append(dirPath);
			filePath.append(File.separator);
		}

		filePath.append(fileName);
		filePath.append(animationDrawableNumberSeparator);
		String numberStr = Integer.toString(number);
		filePath.append(numberStr);

		if (!TextUtils.isEmpty(extension)) {
			filePath.append(extension);
		}

		return filePath.toString();
	}

	private void setupView(ImageView view, Drawable d) {
		view.setImageDrawable(getDrawableState(view.getDrawable(), d));
	}

	private void setupView(TextView view, Drawable d) {
		Drawable[] compoundDrawables = view.getCompoundDrawables();
		// Only the left slot (index 0) is replaced; the top, right and bottom drawables are passed
		// back unchanged.
		compoundDrawables[0] = getDrawableState(compoundDrawables[0], d);
		// setCompoundDrawables draws with the bounds already set, so the wrapper needs its
		// intrinsic size here or it would have no area.
		if (compoundDrawables[0] != null) {
			compoundDrawables[0].setBounds(0, 0,
					compoundDrawables[0].getIntrinsicWidth(),
					compoundDrawables[0].getIntrinsicHeight());
		}
		view.setCompoundDrawables(compoundDrawables[0], compoundDrawables[1],
				compoundDrawables[2], compoundDrawables[3]);
	}

	/**
	 * The new drawable is added first under its state, and the target is kept after it under the
	 * wild-card state set. Repeated calls wrap the previous drawable, so the latest state is tried first.
	 */
	private Drawable getDrawableState(Drawable target, Drawable stateDrawable) {
		StateListDrawable result = new StateListDrawable();
		// With the default wild-card state the new drawable matches every state, so the kept
		// target is only reached when getState() returns a narrower set.
		result.addState(getState(), stateDrawable);
		result.addState(StateSet.WILD_CARD, target);

		return result;
	}

	@Override
	public void apply(Context context, XMLSceneViewBuilder xmlSceneViewBuilder) {
		assetsContext = xmlSceneViewBuilder.getAssetsContext();
	}

	protected int[] getState() {
		return state;
	}

	@Override
	public void onPreBuildView(Context context,
			IXMLSceneConcreteViewBuilder parentBuilder, IXMLSceneConcreteViewBuilder concreteViewBuilder) {
		
	}
}
