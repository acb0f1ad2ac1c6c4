// Stand-in for the Zendesk Support SDK: a new request (ticket) as the form fills it in.
package zendesk.support;

import java.util.ArrayList;
import java.util.List;

public class CreateRequest {
    private String mSubject;
    private String mDescription;
    private Long mTicketFormId;
    private List<CustomField> mCustomFields = new ArrayList<>();
    private List<String> mAttachments = new ArrayList<>();
    private List<String> mTags = new ArrayList<>();

    public void setSubject(String subject) {
        mSubject = subject;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public void setTicketFormId(Long ticketFormId) {
        mTicketFormId = ticketFormId;
    }

    public void setCustomFields(List<CustomField> customFields) {
        mCustomFields = customFields;
    }

    public void setAttachments(List<String> attachments) {
        mAttachments = attachments;
    }

    public void setTags(List<String> tags) {
        mTags = tags;
    }

    String getSubject() {
        return mSubject;
    }

    String getDescription() {
        return mDescription;
    }

    List<CustomField> getCustomFields() {
        return mCustomFields;
    }

    List<String> getAttachments() {
        return mAttachments;
    }

    List<String> getTags() {
        return mTags;
    }
}
