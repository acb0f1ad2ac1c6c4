/*
 * Hands out parsed CSS qualifier collections by asset path and reuses a successful parse until
 * reset is called. getCss finds or creates a per-path loader while holding the provider's lock,
 * then calls that loader outside the lock, so parsing one file does not hold up lookups for other
 * paths. Each loader keeps its own result and serialises its own callers on its own monitor. reset
 * drops every loader, so the next request for any path reads and parses the file again.
 */
package co.midalor.sdk.ui.assets;

import android.content.Context;
import android.text.TextUtils;

import co.midalor.sdk.RaveAssetsContext;
import co.midalor.util.logger.RaveLog;

import com.valrabex.cssengine.CSSParser;
import com.valrabex.cssengine.style.Qualifier;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class RaveCssProvider {

    private final RaveAssetsContext mContext;
    /**
     * Keyed by the exact path string; entries stay until reset clears the whole map.
     */
    private final Map<String, RaveCssLoader> mCssCache;

    public RaveCssProvider(RaveAssetsContext context) {
        mContext = context;
        mCssCache = new HashMap<>();
    }

    /**
     * Returns null for a null context or an empty path, and otherwise the loader's result, which
     * is also null when the file can't be opened or parsed.
     */
    public Collection<Qualifier> getCss(Context context, String path) {
        if (context == null || TextUtils.isEmpty(path)) {
            return null;
        }

        RaveCssLoader loader;
        // The lookup and the insert happen under one lock, so two threads asking for the same new
        // path share a single loader; HashMap itself gives no thread-safety.
        synchronized (RaveCssProvider.this) {
            loader = mCssCache.get(path);
            if (loader == null) {
                loader = new RaveCssLoader(mContext, path);
                mCssCache.put(path, loader);
            }
        }

        // Runs outside the provider lock, so a loader fetched just before reset still serves this
        // caller even though the map no longer holds it.
        return loader.getCss(context);
    }

    public void reset() {
        synchronized (RaveCssProvider.this) {
            mCssCache.clear();
        }
    }

    private static final class RaveCssLoader {

        private static final String TAG = "RaveCssLoader";

        private final RaveAssetsContext mContext;
        private final String mFileName;
        private Collection<Qualifier> mQualifiers;

        public RaveCssLoader(RaveAssetsContext context, String fileName) {
            mContext = context;
            mFileName = fileName;
        }

        /**
         * Synchronized so concurrent callers for the same path wait for one parse. A null result
         * is not cached, so a missing or unparsable file is tried again on every call.
         */
        public synchronized Collection<Qualifier> getCss(Context context) {
            if (context == null) {
                return null;
            }

            RaveLog.d(TAG, "getCss: request css for path: \"" + mFileName + "\"");
            if (mQualifiers == null) {
                RaveLog.d(TAG, "getCss: load css for path: \"" + mFileName + "\"");
                mQualifiers = loadCss(context);
            } else {
                RaveLog.d(TAG, "getCss: reuse cached css for path: \"" + mFileName + "\"");
            }

            RaveLog.d(TAG, "getCss: provide css for path: \"" + mFileName + "\"");
            return mQualifiers;
        }

        private Collection<Qualifier> loadCss(Context context) {
            // Null here means the asset context could not supply the file, and the caller gets
            // null.
            final InputStream stream = mContext.getFile(context, mFileName);
            if (stream == null) {
                return null;
            }

            Collection<Qualifier> ret = null;
            // Any parse exception is logged at debug level and leaves ret null.
            try {
                ret = CSSParser.parseStream(stream);
            } catch (Exception e) {
                RaveLog.d(TAG, "loadCss: failed to parse css for path: \"" + mFileName + "\"", e);
            } finally {
                // The stream is closed whether parsing succeeded or failed, once it has been
                // opened.
                try {
                    stream.close();
                } catch (IOException e) {
                    RaveLog.d(TAG, e.getMessage(), e);
                }
            }

            return ret;
        }
    }
}
