/*
 * Holds one CONTACT_SOURCE row, with a source string and a user id string, each null when its
 * column is NULL; ContactSourceDao reads and writes it.
 */
package co.midalor.sdk.internal.dao;

public class ContactSource {

    private Long id;
    private String source;
    private String userId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
