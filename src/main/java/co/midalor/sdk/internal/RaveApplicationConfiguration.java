/*
 * Serializable holder built from two JSON objects: the control object is kept as its JSON text,
 * and the config bundle is reduced to its url and md5 strings. Because only strings are kept,
 * neither JSONObject is retained after construction.
 */
package co.midalor.sdk.internal;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * The application's configuration from the server: the "control" object, kept as JSON text, and
 * the config bundle (the skin archive to install).
 */
public class RaveApplicationConfiguration implements Serializable {
    /**
     * A fixed id lets stored copies deserialize as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private final String control;
    private final ConfigBundle configBundle;

    /**
     * Both arguments must be non-null; a url or md5 key that is missing becomes null through the
     * fallback given to optString.
     */
    public RaveApplicationConfiguration(JSONObject control, JSONObject configBundle) {
        this.control = control.toString();
        this.configBundle = new ConfigBundle(configBundle.optString("url", null), configBundle.optString("md5", null));
    }

    public ConfigBundle getConfigBundle() {
        return configBundle;
    }

    @Override
    public String toString() {
        // Lists the bundle's url and md5 inline next to the control text.
        return "RaveApplicationConfiguration [control=" + control + ", url=" + configBundle.url + ", md5="
                + configBundle.md5 + "]";
    }

    public static class ConfigBundle implements Serializable {
        private static final long serialVersionUID = 1L;

        private final String url;
        private final String md5;

        ConfigBundle(String url, String md5) {
            this.url = url;
            this.md5 = md5;
        }

        public String getUrl() {
            return url;
        }

        public String getMd5() {
            return md5;
        }
    }
}
