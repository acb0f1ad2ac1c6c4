/*
 * Initializes the shared image loader once, with memory and disk caching on for displays that pass
 * no options of their own.
 */
package co.midalor.sdk.ui;

import android.content.Context;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Sets up the image loader that shows remote pictures (profile pictures) with a memory and disk
 * cache.
 */
public final class RaveImageManager {

    private RaveImageManager() {
    }

    /**
     * Synchronized around the isInited check, so concurrent calls initialize only once. Later
     * calls keep the first configuration.
     */
    public static synchronized void initialize(Context context) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        if (imageLoader.isInited()) {
            return;
        }
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        // The application context keeps the loader from holding on to a passed activity.
        imageLoader.init(new ImageLoaderConfiguration.Builder(context.getApplicationContext())
                .defaultDisplayImageOptions(options)
                .build());
    }
}
