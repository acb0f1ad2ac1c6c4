/*
 * Turns an action bundle into an OkHttp request for the Rave API, and maps the HTTP answer back
 * into the same bundle. getRequest reads the action from ACTION_PARAM, the controller segment from
 * API_PATH_PARAM and the session id from SID_PARAM. parseResponse reads the same action to choose
 * the class the JSON body is bound to. Request bodies and answers share one static ObjectMapper,
 * configured once in the static block.
 */
package co.midalor.sdk.internal.net.servers.rave;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.internal.core.RaveCoreSupport;
import co.midalor.sdk.internal.dao.User;
import co.midalor.sdk.internal.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.internal.net.action.v2.IAction;
import co.midalor.sdk.internal.net.action.v2.pojo.ErrorEntity;
import co.midalor.sdk.internal.net.servers.AbsServer;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.Version;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.PropertyNamingStrategy;
import org.codehaus.jackson.map.SerializerProvider;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.map.module.SimpleModule;

/**
 * The Rave API: ServerURL + "/v5/" + controller path segment + "/" + action path, JSON in and out.
 * Answers are {"data":{..}} mapped onto the action's return class, or {"error":{..}} mapped onto
 * its error class. JSON names are the snake_case of the Java property names.
 */
public class RaveServer extends AbsServer {

    /**
     * Shared by request writing and answer reading, so both use the same date, naming and null
     * rules. It is fully configured in the static block below before any method can use it.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    static {
        SimpleModule module = new SimpleModule("rave", Version.unknownVersion());
        // Dates are written and read as strings in the server's format through RaveCoreSupport,
        // instead of Jackson's default numeric timestamps.
        module.addSerializer(Date.class, new JsonSerializer<Date>() {
            @Override
            public void serialize(Date value, JsonGenerator generator, SerializerProvider provider) throws IOException {
                generator.writeString(RaveCoreSupport.toServerDate(value));
            }
        });
        module.addDeserializer(Date.class, new JsonDeserializer<Date>() {
            @Override
            public Date deserialize(JsonParser parser, DeserializationContext context) throws IOException {
                return RaveCoreSupport.fromServerDate(parser.getText());
            }
        });
        // Applies the UserNames annotations to User as if they were declared on it, only for the
        // fields whose JSON names break the snake_case rule.
        module.setMixInAnnotation(User.class, UserNames.class);
        MAPPER.registerModule(module);
        // A property such as twoFactorEnabled would become two_factor_enabled, unless a mix-in
        // names it, as UserNames does with has_otp.
        MAPPER.setPropertyNamingStrategy(PropertyNamingStrategy.CAMEL_CASE_TO_LOWER_CASE_WITH_UNDERSCORES);
        // Null fields are left out of request bodies instead of being sent as null.
        MAPPER.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
        // Fields the server sends that the target classes lack are skipped instead of failing the
        // read.
        MAPPER.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * The user fields whose server names are not the snake_case of the cached column.
     */
    abstract static class UserNames {
        /**
         * Each annotated setter replaces the derived name of the matching User property; this
         * mapping applies to User only.
         */
        @JsonProperty("profile_image_url")
        abstract void setPImageUrl(String url);

        @JsonProperty("created_at")
        abstract void setCreateAt(Date date);

        @JsonProperty("updated_at")
        abstract void setUpdateAt(Date date);

        @JsonProperty("has_otp")
        abstract void setTwoFactorEnabled(Boolean enabled);
    }

    public RaveServer(Context context) {
    }

    @Override
    public Request getRequest(Bundle bundle) {
        IAction<?> action = (IAction<?>) bundle.getSerializable(IAction.ACTION_PARAM);

        // Example: with ServerURL S, segment "users", path "me" and query "a=1", the URL is
        // S/v5/users/me?a=1. An empty segment or path adds no slash.
        StringBuilder url = new StringBuilder(RaveSettings.get(RaveSettings.General.ServerURL)).append("/v5");
        String segment = bundle.getString(IAction.API_PATH_PARAM);
        if (!TextUtils.isEmpty(segment)) {
            url.append('/').append(segment);
        }
        if (!TextUtils.isEmpty(action.getPath())) {
            url.append('/').append(action.getPath());
        }
        String query = action.getQueryParams();
        if (!TextUtils.isEmpty(query)) {
            url.append('?').append(query);
        }

        // Timestamp is whole seconds since the epoch, taken from milliseconds by integer division.
        Request.Builder builder = new Request.Builder()
                .url(url.toString())
                .header("Accept-Language", Locale.getDefault().toString())
                .header("Rave-App-UUID", RaveSettings.get(RaveSettings.General.ApplicationID))
                .header("Timestamp", Long.toString(Calendar.getInstance().getTimeInMillis() / 1000));
        String sid = bundle.getString(IAction.SID_PARAM);
        // Sid and Use-Token are sent together, and only when the bundle carries a non-empty
        // session id.
        if (!TextUtils.isEmpty(sid)) {
            builder.header("Sid", sid).header("Use-Token", "True");
        }
        // The HTTP verb is the enum constant's name, so each ActionMethod constant must be spelled
        // as an HTTP method such as GET.
        builder.method(action.getMethod().name(), getBody(action));
        return builder.build();
    }

    private static RequestBody getBody(IAction<?> action) {
        // GET requests carry no body, because OkHttp rejects a body on GET.
        if (action.getMethod() == AbsNetworkAction.ActionMethod.GET) {
            return null;
        }
        Object entity = action.getRequestEntity();
        MediaType type = MediaType.get(action.getContentType().getContentType());
        // For IMAGE, the request entity is a file path String, and the file's bytes are sent as
        // they are.
        if (action.getContentType() == AbsNetworkAction.ContentType.IMAGE) {
            return RequestBody.create(new File((String) entity), type);
        }
        try {
            // Other content types send the entity as JSON, or "{}" when there is none. A
            // serialization failure becomes an unchecked IllegalArgumentException.
            return RequestBody.create(entity == null ? "{}" : MAPPER.writeValueAsString(entity), type);
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot write the request of " + action.getClass().getSimpleName(), e);
        }
    }

    @Override
    public Bundle parseResponse(Bundle bundle, Response response) throws IOException {
        IAction<?> action = (IAction<?>) bundle.getSerializable(IAction.ACTION_PARAM);
        // The body can be read only once. A missing or empty body leaves root null.
        String body = response.body() != null ? response.body().string() : "";
        JsonNode root = TextUtils.isEmpty(body) ? null : MAPPER.readTree(body);

        Serializable result;
        // An "error" object takes priority over the status code, even on a 2xx answer.
        if (root != null && root.has("error")) {
            result = (Serializable) MAPPER.readValue(root, action.getErrorClass());
        } else if (!response.isSuccessful() || root == null) {
            ErrorEntity error = (ErrorEntity) MAPPER.convertValue(MAPPER.createObjectNode(), action.getErrorClass());
            error.getError().setCode(response.code());
            error.getError().setMessage(response.message());
            result = error;
        } else {
            // Reached only for a successful answer whose body has no "error" key.
            result = (Serializable) MAPPER.readValue(root, action.getReturnClass());
        }
        // Replaces any earlier RESULT_PARAM, and the same bundle instance is returned.
        bundle.putSerializable(IAction.RESULT_PARAM, result);
        return bundle;
    }
}
