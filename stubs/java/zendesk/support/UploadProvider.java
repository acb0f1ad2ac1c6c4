// Stand-in for the Zendesk Support SDK: keeps uploaded attachments in memory under a token; a
// request may then name them. Answers on the main thread, as after a network call.
package zendesk.support;

import android.os.Handler;
import android.os.Looper;

import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class UploadProvider {
    static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static final class Upload {
        public final String name;
        public final String mimeType;
        public final byte[] content;

        Upload(String name, String mimeType, byte[] content) {
            this.name = name;
            this.mimeType = mimeType;
            this.content = content;
        }
    }

    private final Map<String, Upload> mUploads = new ConcurrentHashMap<>();

    public void uploadAttachment(String fileName, File file, String mimeType, final ZendeskCallback<UploadResponse> callback) {
        byte[] content;
        try {
            content = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            answerError(callback, 400, "Cannot read " + file);
            return;
        }
        final String token = UUID.randomUUID().toString();
        mUploads.put(token, new Upload(fileName, mimeType, content));
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(new UploadResponse(token));
            }
        });
    }

    public void deleteAttachment(String token, final ZendeskCallback<Void> callback) {
        final boolean deleted = mUploads.remove(token) != null;
        if (callback == null) {
            return;
        }
        if (!deleted) {
            answerError(callback, 404, "No upload " + token);
            return;
        }
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(null);
            }
        });
    }

    /**
     * The SDK's UploadProvider has no such lookup; here code of this package reads an upload's
     * name, type and bytes by token, with null for a token never uploaded or already deleted.
     */
    Upload get(String token) {
        return mUploads.get(token);
    }

    static void answerError(final ZendeskCallback<?> callback, int status, String reason) {
        final ErrorResponse error = new ErrorResponse(status, reason);
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                callback.onError(error);
            }
        });
    }
}
