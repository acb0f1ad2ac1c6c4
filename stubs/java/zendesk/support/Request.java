// Stand-in for the Zendesk Support SDK: a request (ticket) the desk has taken.
package zendesk.support;

import java.util.List;

public class Request {
    private final String mRequesterEmail;
    private final CreateRequest mContent;
    private final List<UploadProvider.Upload> mAttachments;

    Request(String requesterEmail, CreateRequest content, List<UploadProvider.Upload> attachments) {
        mRequesterEmail = requesterEmail;
        mContent = content;
        mAttachments = attachments;
    }

    public String getRequesterEmail() {
        return mRequesterEmail;
    }

    /**
     * Reads the held CreateRequest live, so its later changes show here, unlike the SDK.
     */
    public String getSubject() {
        return mContent.getSubject();
    }

    public String getDescription() {
        return mContent.getDescription();
    }

    public List<String> getTags() {
        return mContent.getTags();
    }

    public List<CustomField> getCustomFields() {
        return mContent.getCustomFields();
    }

    public List<UploadProvider.Upload> getAttachments() {
        return mAttachments;
    }
}
