/*
 * Hands out XML scene view builders by asset path and reuses a loaded builder until reset is
 * called. getXmlScene finds or creates a per-path loader under the provider's lock and then asks
 * that loader for its builder outside the lock. On first use the loader reads the file through the
 * asset context, runs it through a SAX parser with a scene parse handler and keeps the handler's
 * result. Each loader serialises its own callers, and reset drops all loaders so the next request
 * reloads from the file.
 */
package co.midalor.sdk.ui.assets;

import android.content.Context;
import android.text.TextUtils;

import co.midalor.sdk.RaveAssetsContext;
import co.midalor.util.logger.RaveLog;
import co.midalor.xmlscene.XMLSceneParseHandler;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

public final class RaveXmlSceneProvider {

    private final RaveAssetsContext mContext;
    /**
     * Keyed by the exact path string; cleared only by reset.
     */
    private final Map<String, RaveXmlSceneLoader> mXMLCache;

    public RaveXmlSceneProvider(RaveAssetsContext context) {
        mContext = context;
        mXMLCache = new HashMap<>();
    }

    /**
     * Returns null for a null context or an empty path; otherwise the loader's builder, which may
     * be null.
     */
    public XMLSceneViewBuilder getXmlScene(Context context, String path) {
        if (context == null || TextUtils.isEmpty(path)) {
            return null;
        }

        RaveXmlSceneLoader loader;
        // The lookup and insert share one lock so concurrent first requests for a path end up with
        // the same loader.
        synchronized (RaveXmlSceneProvider.this) {
            loader = mXMLCache.get(path);
            if (loader == null) {
                loader = new RaveXmlSceneLoader(mContext, path);
                mXMLCache.put(path, loader);
            }
        }

        return loader.getXmlScene(context);
    }

    public void reset() {
        synchronized (RaveXmlSceneProvider.this) {
            mXMLCache.clear();
        }
    }

    private static final class RaveXmlSceneLoader {

        private static final String TAG = "RaveXmlSceneLoader";

        private final RaveAssetsContext mContext;
        private final String mFileName;
        private XMLSceneViewBuilder mBuilder;

        public RaveXmlSceneLoader(RaveAssetsContext context, String fileName) {
            mContext = context;
            mFileName = fileName;
        }

        /**
         * Synchronized so only one load runs per path at a time; a null builder is not kept, so
         * the next call tries loading again.
         */
        public synchronized XMLSceneViewBuilder getXmlScene(Context context) {
            if (context == null) {
                return null;
            }

            RaveLog.d(TAG, "getXmlScene: request xml scene for path: \"" + mFileName + "\"");
            if (mBuilder == null) {
                RaveLog.d(TAG, "getXmlScene: load xml scene for path: \"" + mFileName + "\"");
                mBuilder = loadXmlScene(context);
            } else {
                RaveLog.d(TAG, "getXmlScene: reuse cached xml scene for path: \"" + mFileName + "\"");
            }

            RaveLog.d(TAG, "getXmlScene: provide xml scene for path: \"" + mFileName + "\"");
            return mBuilder;
        }

        private XMLSceneViewBuilder loadXmlScene(Context context) {
            final InputStream stream = mContext.getFile(context, mFileName);
            if (stream == null) {
                return null;
            }

            // The handler gets the asset context and builds the scene while the SAX parser streams
            // events into it.
            XMLSceneParseHandler handler = new XMLSceneParseHandler(mContext);
            try {
                SAXParserFactory
                        .newInstance()
                        .newSAXParser()
                        .parse(stream, handler);
            } catch (Exception e) {
                // Parse errors are logged at error level but do not return early; the code still
                // goes on to read the handler's result.
                RaveLog.e(TAG, e.getMessage(), e);
            } finally {
                try {
                    stream.close();
                } catch (Exception e) {
                    RaveLog.d(TAG, e.getMessage(), e);
                }
            }

            // The result is taken from the handler before release is called, so it is read while
            // the handler is still intact, even after a failed parse.
            XMLSceneViewBuilder builder = handler.getParseResult();
            handler.release();
            return builder;
        }
    }
}
