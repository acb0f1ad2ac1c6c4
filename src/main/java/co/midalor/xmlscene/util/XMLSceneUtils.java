package co.midalor.xmlscene.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.midalor.xmlscene.constants.XMLSceneGlobalConstants;

/**
 * Scene-wide scaling settings and view lookups.
 */
public final class XMLSceneUtils {

    /**
     * DIPS scales scene units as dp; FIXED scales them so that fixedScaleHeight units span the
     * shorter screen side.
     */
    public enum ScaleMode {
        DIPS, FIXED
    }

    /**
     * NOPADDING drops a text view's own padding and font padding, so text sits where the scene
     * puts it.
     */
    public enum TextViewMode {
        DEFAULT, NOPADDING
    }

    public static ScaleMode scaleMode = ScaleMode.DIPS;
    public static TextViewMode textViewMode = TextViewMode.DEFAULT;
    public static int fixedScaleHeight = 320;
    public static float textScaleHeight = 1.f;

    private XMLSceneUtils() {
    }

    public static void setupTextView(TextView textView) {
        if (textViewMode == TextViewMode.NOPADDING) {
            textView.setIncludeFontPadding(false);
            textView.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * Depth-first, the root first; null when no view in the tree has the id.
     */
    public static View findXMLViewById(View root, String id) {
        if (root == null || id == null) {
            return null;
        }
        if (id.equals(root.getTag(XMLSceneGlobalConstants.XML_SCENE_VIEW_ID_TAG_KEY))) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View result = findXMLViewById(group.getChildAt(i), id);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }
}
