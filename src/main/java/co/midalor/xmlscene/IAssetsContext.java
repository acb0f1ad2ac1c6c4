package co.midalor.xmlscene;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;

import co.midalor.xmlscene.view.XMLSceneViewBuilder;

import java.io.InputStream;

/**
 * Where a scene finds its files, images, strings, fonts and included scenes. Each lookup returns
 * null when it has nothing for the name.
 */
public interface IAssetsContext {

    InputStream getFile(Context context, String fileName);

    Bitmap getImage(Context context, String imageName);

    CharSequence getString(Context context, CharSequence key);

    Typeface getFont(Context context, String fontName, int style);

    XMLSceneViewBuilder getXmlScene(Context context, String layoutName);
}
