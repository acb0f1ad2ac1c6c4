/*
 * Builds a scene's builder tree. It first asks the assets context for a ready-made scene;
 * otherwise it streams the named file through a SAX parser using XMLSceneParseHandler and returns
 * the handler's root. A missing file or a parse error gives null.
 */
package co.midalor.xmlscene;

import android.content.Context;
import android.util.Log;

import co.midalor.xmlscene.view.XMLSceneViewBuilder;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

/**
 * Turns a scene file into its builder tree: the assets context's own scene first, else the file
 * it gives, parsed here.
 */
public class LayoutFactory {

    private static final String TAG = "LayoutFactory";

    public XMLSceneViewBuilder createViewBuilder(Context context, String fileName, IAssetsContext assetsContext) {
        XMLSceneViewBuilder result = assetsContext.getXmlScene(context, fileName);
        if (result != null) {
            return result;
        }
        InputStream stream = assetsContext.getFile(context, fileName);
        if (stream == null) {
            return null;
        }
        XMLSceneParseHandler handler = new XMLSceneParseHandler(assetsContext);
        // Any exception, including SAX and I/O errors, is logged and gives null, and the handler
        // is released so its partial tree is dropped.
        try {
            SAXParserFactory.newInstance().newSAXParser().parse(stream, handler);
        } catch (Exception e) {
            Log.e(TAG, "Error parsing " + fileName, e);
            handler.release();
            return null;
        } finally {
            // Closing in finally runs after both success and failure; a failed close is ignored
            // because the result is already decided.
            try {
                stream.close();
            } catch (IOException ignore) {
            }
        }
        result = handler.getParseResult();
        // Must come after getParseResult, because release sets root to null.
        handler.release();
        return result;
    }
}
