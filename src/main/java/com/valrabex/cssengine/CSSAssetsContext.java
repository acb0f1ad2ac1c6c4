/*
 * Supplies parsed CSS rules and decoded images by file name for the style engine.
 */
package com.valrabex.cssengine;

import android.content.Context;
import android.graphics.Bitmap;

import com.valrabex.cssengine.style.Qualifier;

import java.util.Collection;

public interface CSSAssetsContext {

    Collection<Qualifier> getCss(Context context, String fileName);

    Bitmap getImage(Context context, String fileName);
}
