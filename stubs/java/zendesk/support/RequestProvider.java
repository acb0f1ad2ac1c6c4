// Stand-in for the Zendesk Support SDK: the desk takes requests from the current identity and keeps
// them in memory. Once the desk has ticket fields set, a request naming another field, or an
// attachment it does not hold, is refused with 422. Answers on the main thread.
package zendesk.support;

import com.zendesk.service.ZendeskCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import zendesk.core.AnonymousIdentity;
import zendesk.core.Identity;
import zendesk.core.Zendesk;

public class RequestProvider {
    private final UploadProvider mUploads;
    private final List<Request> mRequests = Collections.synchronizedList(new ArrayList<Request>());
    private final Set<Long> mTicketFields = new CopyOnWriteArraySet<>();

    RequestProvider(UploadProvider uploads) {
        mUploads = uploads;
    }

    /** The desk's ticket fields; none means the desk takes any. */
    public void setTicketFields(Collection<Long> ids) {
        mTicketFields.clear();
        mTicketFields.addAll(ids);
    }

    public List<Request> getRequests() {
        return new ArrayList<>(mRequests);
    }

    public void createRequest(CreateRequest createRequest, final ZendeskCallback<Request> callback) {
        if (!mTicketFields.isEmpty()) {
            for (CustomField field : createRequest.getCustomFields()) {
                if (!mTicketFields.contains(field.getId())) {
                    UploadProvider.answerError(callback, 422, "Unknown ticket field " + field.getId());
                    return;
                }
            }
        }
        List<UploadProvider.Upload> attachments = new ArrayList<>();
        for (String token : createRequest.getAttachments()) {
            UploadProvider.Upload upload = mUploads.get(token);
            if (upload == null) {
                UploadProvider.answerError(callback, 422, "Unknown attachment " + token);
                return;
            }
            attachments.add(upload);
        }
        Identity identity = Zendesk.INSTANCE.getIdentity();
        String email = identity instanceof AnonymousIdentity ? ((AnonymousIdentity) identity).getEmail() : null;
        final Request request = new Request(email, createRequest, attachments);
        mRequests.add(request);
        UploadProvider.MAIN.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(request);
            }
        });
    }
}
