/*
 * Puts a profile picture into one image view. The constructor binds the context and view, and
 * setImageSize turns a side in dp into a square layout in pixels. loadProfilePicture decodes the
 * default avatar from the SDK assets, shows it directly when the URL is empty, and otherwise hands
 * the URL to the shared Universal Image Loader with that avatar as the loading and failure image.
 * The two public calls do not depend on each other: sizing only changes layout params.
 */
package co.midalor.bigfishscenepack;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;

import co.midalor.sdk.RaveAssetsContext;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.ui.RaveImageManager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Shows a user's profile picture in an image view, or the default avatar while there is none or
 * it cannot be loaded.
 */
public class BigFishProfilePictureLoader {

    private static final String DEFAULT_AVATAR = "Images/universal-avatar-default.png";

    private final Context mContext;
    private final ImageView mImageView;

    public BigFishProfilePictureLoader(Context context, ImageView imageView) throws RaveException {
        if (context == null || imageView == null) {
            // Failing here means the final fields below are never null once an instance exists.
            throw new RaveException("Context and image view are needed to load a profile picture");
        }
        mContext = context;
        mImageView = imageView;
    }

    /**
     * Sizes the image view to a square of the given side, in dp.
     */
    public void setImageSize(int sizeDp) {
        // Example: 48 dp at density 2.0 gives 96 px, and 25 dp at density 1.5 is 37.5, which
        // Math.round turns into 38.
        int px = Math.round(sizeDp * mContext.getResources().getDisplayMetrics().density);
        ViewGroup.LayoutParams params = mImageView.getLayoutParams();
        // A view with no layout params yet gets new ones of the computed size, instead of having
        // its width and height changed.
        if (params == null) {
            params = new ViewGroup.LayoutParams(px, px);
        } else {
            params.width = px;
            params.height = px;
        }
        mImageView.setLayoutParams(params);
    }

    public void loadProfilePicture(String url) {
        Bitmap avatar = RaveAssetsContext.getInstance().getImage(mContext, DEFAULT_AVATAR);
        // When the asset cannot be read the drawable is null, so an empty URL clears the view and
        // a failed download shows nothing.
        Drawable defaultAvatar = avatar == null ? null : new BitmapDrawable(mContext.getResources(), avatar);
        if (TextUtils.isEmpty(url)) {
            mImageView.setImageDrawable(defaultAvatar);
            return;
        }
        // Runs on every non-empty load, before the shared ImageLoader is asked to display
        // anything.
        RaveImageManager.initialize(mContext);
        // Memory and disk caching avoid refetching a URL while it is cached, and the default
        // avatar covers both the wait and a failed download.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageOnLoading(defaultAvatar)
                .showImageOnFail(defaultAvatar)
                .build();
        ImageLoader.getInstance().displayImage(url, mImageView, options);
    }
}
