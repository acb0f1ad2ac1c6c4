package co.midalor.sdk.ui.assets;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import co.midalor.sdk.RaveAssetsContext;

import java.util.HashMap;
import java.util.Map;

/**
 * Works like the CSS provider: one image per path, loaded on first use and kept until reset.
 */
public final class RaveImageProvider {

    private final RaveAssetsContext mContext;
    private final Map<String, Bitmap> mImageCache;

    public RaveImageProvider(RaveAssetsContext context) {
        mContext = context;
        mImageCache = new HashMap<>();
    }

    /**
     * A missing image is not cached, so it is looked for again on the next call.
     */
    public Bitmap getImage(Context context, String path) {
        if (context == null || TextUtils.isEmpty(path)) {
            return null;
        }
        synchronized (this) {
            Bitmap image = mImageCache.get(path);
            if (image == null) {
                image = mContext.loadImage(context, path);
                if (image != null) {
                    mImageCache.put(path, image);
                }
            }
            return image;
        }
    }

    public void reset() {
        synchronized (this) {
            mImageCache.clear();
        }
    }
}
