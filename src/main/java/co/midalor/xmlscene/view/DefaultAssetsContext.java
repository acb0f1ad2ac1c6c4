/*
 * Looks up assets in two layers: each request first goes to an optional external assets context
 * and, when that layer is absent or returns null, falls back to the app's own resources. Files and
 * fonts come from the asset folder and strings from string resources. Images are decoded from a
 * stream obtained through getFile, and XML scenes come only from the external context.
 * XMLSceneViewBuilder holds one of these and sets its external layer through
 * setExternalAssetsContext.
 */
package co.midalor.xmlscene.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;

import co.midalor.xmlscene.IAssetsContext;

import java.io.IOException;
import java.io.InputStream;

public class DefaultAssetsContext implements IAssetsContext {

    private static final String TAG = "DefaultAssetsContext";

    /**
     * Optional; when it is null, only the defaults are used.
     */
    private IAssetsContext externalAssetsContext;

    public void setExternalAssetsContext(IAssetsContext externalAssetsContext) {
        this.externalAssetsContext = externalAssetsContext;
    }

    @Override
    public InputStream getFile(Context context, final String fileName) {
        InputStream result = null;
        if (externalAssetsContext != null) {
            result = externalAssetsContext.getFile(context, fileName);
        }
        if (result == null) {
            result = getDefaultFile(context, fileName);
        }
        return result;
    }

    /**
     * A missing or unreadable asset gives null instead of an exception.
     */
    protected static InputStream getDefaultFile(Context context, final String fileName) {
        try {
            return context.getAssets().open(fileName);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public Bitmap getImage(Context context, final String imageName) {
        Bitmap result = null;
        if (externalAssetsContext != null) {
            result = externalAssetsContext.getImage(context, imageName);
        }
        if (result == null) {
            result = getDefaultImage(context, imageName);
        }
        return result;
    }

    /**
     * The stream comes from getFile, so an external context can supply the image bytes too. The
     * stream is closed whether decoding returns or throws.
     */
    protected Bitmap getDefaultImage(Context context, final String imageName) {
        InputStream in = getFile(context, imageName);
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing more to release
                }
            }
        }
    }

    @Override
    public CharSequence getString(Context context, CharSequence key) {
        CharSequence result = null;
        if (externalAssetsContext != null) {
            result = externalAssetsContext.getString(context, key);
        }
        if (result == null) {
            result = getDefaultString(context, key);
        }
        return result;
    }

    /**
     * Returns null when the key matches no string resource, since getIdentifier reports 0 for an
     * unknown name.
     */
    private static CharSequence getDefaultString(Context context, CharSequence key) {
        Resources r = context.getResources();
        int id = getStringResourceIdentifier(key, r, context);
        if (id != 0) {
            return r.getString(id);
        }
        return null;
    }

    // Looks the key up in the app's strings first, then in the system strings
    private static int getStringResourceIdentifier(CharSequence key, Resources r, Context context) {
        // The key's text is used as the resource entry name, and 0 is returned when neither
        // package has it.
        int id = r.getIdentifier(key.toString(), "string", context.getPackageName());
        if (id == 0) {
            r = Resources.getSystem();
            if (r != null) {
                id = r.getIdentifier(key.toString(), "string", "android");
            }
        }
        return id;
    }

    @Override
    public Typeface getFont(Context context, String fontName, int style) {
        Typeface result = null;
        if (externalAssetsContext != null) {
            result = externalAssetsContext.getFont(context, fontName, style);
        }
        if (result == null) {
            result = getDefaultFont(context, fontName, style);
        }
        return result;
    }

    /**
     * The requested style is applied either to the asset font when it loads or to the default
     * typeface when it does not.
     */
    private static Typeface getDefaultFont(Context context, String fontName, int style) {
        Typeface result = null;
        try {
            result = Typeface.createFromAsset(context.getAssets(), fontName);
        } catch (RuntimeException npe) {
            // font is missing from the assets, fall back to the default typeface
        }
        if (result == null) {
            result = Typeface.create((Typeface) null, style);
        } else {
            result = Typeface.create(result, style);
        }

        return result;
    }

    /**
     * There is no default layer here: without an external context, or when that context has no
     * scene of that name, the result is null.
     */
    @Override
    public XMLSceneViewBuilder getXmlScene(Context context, final String layoutName) {
        XMLSceneViewBuilder result = null;
        if (externalAssetsContext != null) {
            result = externalAssetsContext.getXmlScene(context, layoutName);
        }
        return result;
    }

}
