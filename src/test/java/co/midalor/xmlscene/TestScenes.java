/*
 * Holds scene files, images and tap listeners in maps and answers the asset lookups the scene
 * builder makes. build() stores the given XML as "Scene.xml", has LayoutFactory parse it, and
 * builds it inside a match-parent relative-layout root. The root looks up tap listeners by name in
 * the same map the tests fill. Strings are returned unchanged, and fonts and nested scenes are not
 * supplied.
 */
package co.midalor.xmlscene;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;

import co.midalor.xmlscene.attr.dimention.PDimension;
import co.midalor.xmlscene.attr.dimention.PSizeDimension;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;
import co.midalor.xmlscene.view.impl.PCustomLayout;
import co.midalor.xmlscene.view.impl.PRelativeLayoutBuilder;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Scene files, images and tap listeners held in memory, and a scene built as a scene context does.
 */
final class TestScenes implements IAssetsContext {

    /**
     * Scene XML keyed by file name, read back by getFile.
     */
    final Map<String, String> files = new HashMap<>();
    final Map<String, Bitmap> images = new HashMap<>();
    /**
     * Looked up by the name given in an onTap attribute.
     */
    final Map<String, View.OnClickListener> taps = new HashMap<>();

    /**
     * Each call writes to "Scene.xml", so it replaces whatever XML an earlier call stored there.
     */
    BuildingResult build(Context context, String sceneXml) {
        files.put("Scene.xml", sceneXml);
        // Null when the XML does not parse; the next line then throws.
        XMLSceneViewBuilder scene = new LayoutFactory().createViewBuilder(context, "Scene.xml", this);
        PRelativeLayoutBuilder rootBuilder = new PRelativeLayoutBuilder();
        // Width and height match the parent, so a scene's percentage and "parent-" sizes resolve
        // against this root.
        rootBuilder.setWidth(new PSizeDimension(PDimension.DimensionType.WIDTH, ViewGroup.LayoutParams.MATCH_PARENT));
        rootBuilder.setHeight(new PSizeDimension(PDimension.DimensionType.HEIGHT, ViewGroup.LayoutParams.MATCH_PARENT));
        // A name with no listener in the map gives null.
        rootBuilder.setOnTapListenerProvider(taps::get);
        return scene.build(context, rootBuilder, new PCustomLayout(context));
    }

    @Override
    public InputStream getFile(Context context, String fileName) {
        String text = files.get(fileName);
        // Returns null for a name that was never stored.
        return text == null ? null : new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public Bitmap getImage(Context context, String imageName) {
        return images.get(imageName);
    }

    @Override
    public CharSequence getString(Context context, CharSequence key) {
        // Returns the key itself, so text attributes show exactly what the XML says.
        return key;
    }

    @Override
    public Typeface getFont(Context context, String fontName, int style) {
        // No fonts, so the builder's null handling decides the typeface.
        return null;
    }

    @Override
    public XMLSceneViewBuilder getXmlScene(Context context, String layoutName) {
        // No nested scenes are provided.
        return null;
    }
}
