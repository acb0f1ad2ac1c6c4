/*
 * Delegates to a replaceable assets context when one is set; otherwise it reads the named asset
 * itself. A failed read becomes an empty rule list or a null image.
 */
package com.valrabex.cssengine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.valrabex.cssengine.style.Qualifier;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;

/**
 * Hands requests to the assets context set by the application; without one, files are read from
 * the application's assets by name.
 */
public class CSSAssetsContextDefaultWrapper implements CSSAssetsContext {
    /**
     * Null until setAssetsContext is called; setting it back to null returns to reading assets
     * directly.
     */
    private CSSAssetsContext assetsContext;

    public void setAssetsContext(CSSAssetsContext assetsContext) {
        this.assetsContext = assetsContext;
    }

    @Override
    public Collection<Qualifier> getCss(Context context, String fileName) {
        if (assetsContext != null) {
            return assetsContext.getCss(context, fileName);
        }
        // try-with-resources closes the stream after parsing, and an asset that cannot be opened
        // or read gives an empty list instead of an exception.
        try (InputStream stream = context.getAssets().open(fileName)) {
            return CSSParser.parseStream(stream);
        } catch (IOException e) {
            return Collections.emptyList();
        }
    }

    @Override
    public Bitmap getImage(Context context, String fileName) {
        if (assetsContext != null) {
            return assetsContext.getImage(context, fileName);
        }
        try (InputStream stream = context.getAssets().open(fileName)) {
            // decodeStream returns null for data it cannot decode, so callers get null both for
            // that and for a missing asset.
            return BitmapFactory.decodeStream(stream);
        } catch (IOException e) {
            return null;
        }
    }
}
