// Stand-in for the Zendesk Support SDK: a value for one of the desk's ticket fields.
package zendesk.support;

public class CustomField {
    private final Long mId;
    private final String mValue;

    public CustomField(Long id, String value) {
        mId = id;
        mValue = value;
    }

    public Long getId() {
        return mId;
    }

    public String getValue() {
        return mValue;
    }
}
