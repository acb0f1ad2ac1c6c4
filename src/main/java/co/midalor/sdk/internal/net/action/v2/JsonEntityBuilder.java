package co.midalor.sdk.internal.net.action.v2;

import java.util.HashMap;

/**
 * Builds a JSON object request body as a map of its fields.
 */
public class JsonEntityBuilder extends IAction.RequestEntityBuilder<HashMap<String, Object>> {
    private static final long serialVersionUID = 1L;

    public JsonEntityBuilder put(String key, Object value) {
        pEntity.put(key, value);
        return this;
    }

    @Override
    public HashMap<String, Object> initRequestEntityBuilder() {
        return new HashMap<String, Object>();
    }
}
