/*
 * Plain entity that links a user row id to an application UUID. UserApplicationDao maps it to
 * USER_APPLICATION, and User.getUserApplications loads the rows whose userId equals that user's
 * id.
 */
package co.midalor.sdk.internal.dao;

public class UserApplication {

    private Long id;
    private Long userId;
    private String applicationUuid;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getApplicationUuid() {
        return applicationUuid;
    }

    public void setApplicationUuid(String applicationUuid) {
        this.applicationUuid = applicationUuid;
    }
}
