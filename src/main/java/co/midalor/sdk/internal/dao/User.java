/*
 * Holds one row of the USER table. Once the row is attached to a DaoSession, it can load its
 * related UserApplication rows and can delete, update or refresh itself. UserDao.attachEntity
 * calls __setDaoSession, which keeps the session and this table's DAO. Every session-bound method
 * checks that link and throws DaoException when it is missing, as it is for a user built with new
 * that was never loaded or inserted. The applications list is queried on first access and reused
 * after that.
 */
package co.midalor.sdk.internal.dao;

import de.greenrobot.dao.DaoException;

import java.util.Date;
import java.util.List;

public class User {

    private Long id;
    private String uuid;
    private String username;
    private String displayName;
    private String name;
    private String email;
    private String gender;
    private Date birthdate;
    private Date createAt;
    private Date updateAt;
    private String fbUid;
    private String googleUid;
    private String twUid;
    private String thirdPartyId;
    private String thirdPartySource;
    private String state;
    private String usernameState;
    private String pImageUrl;
    private Boolean isConfirmed;
    private Boolean twoFactorEnabled;
    private String sourceGameId;
    private String sourcePublisherId;
    private Integer kind;

    /**
     * transient keeps both out of Java serialization; both stay null until __setDaoSession runs.
     */
    private transient DaoSession daoSession;
    private transient UserDao myDao;
    /**
     * Null means not loaded yet. After the first getUserApplications call it holds that result,
     * and no code here reloads it.
     */
    private List<UserApplication> userApplications;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public Date getBirthdate() {
        return birthdate;
    }

    public void setBirthdate(Date birthdate) {
        this.birthdate = birthdate;
    }

    public Date getCreateAt() {
        return createAt;
    }

    public void setCreateAt(Date createAt) {
        this.createAt = createAt;
    }

    public Date getUpdateAt() {
        return updateAt;
    }

    public void setUpdateAt(Date updateAt) {
        this.updateAt = updateAt;
    }

    public String getFbUid() {
        return fbUid;
    }

    public void setFbUid(String fbUid) {
        this.fbUid = fbUid;
    }

    public String getGoogleUid() {
        return googleUid;
    }

    public void setGoogleUid(String googleUid) {
        this.googleUid = googleUid;
    }

    public String getTwUid() {
        return twUid;
    }

    public void setTwUid(String twUid) {
        this.twUid = twUid;
    }

    public String getThirdPartyId() {
        return thirdPartyId;
    }

    public void setThirdPartyId(String thirdPartyId) {
        this.thirdPartyId = thirdPartyId;
    }

    public String getThirdPartySource() {
        return thirdPartySource;
    }

    public void setThirdPartySource(String thirdPartySource) {
        this.thirdPartySource = thirdPartySource;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getUsernameState() {
        return usernameState;
    }

    public void setUsernameState(String usernameState) {
        this.usernameState = usernameState;
    }

    public String getPImageUrl() {
        return pImageUrl;
    }

    public void setPImageUrl(String pImageUrl) {
        this.pImageUrl = pImageUrl;
    }

    public Boolean getIsConfirmed() {
        return isConfirmed;
    }

    public void setIsConfirmed(Boolean isConfirmed) {
        this.isConfirmed = isConfirmed;
    }

    public Boolean getTwoFactorEnabled() {
        return twoFactorEnabled;
    }

    public void setTwoFactorEnabled(Boolean twoFactorEnabled) {
        this.twoFactorEnabled = twoFactorEnabled;
    }

    public String getSourceGameId() {
        return sourceGameId;
    }

    public void setSourceGameId(String sourceGameId) {
        this.sourceGameId = sourceGameId;
    }

    public String getSourcePublisherId() {
        return sourcePublisherId;
    }

    public void setSourcePublisherId(String sourcePublisherId) {
        this.sourcePublisherId = sourcePublisherId;
    }

    public Integer getKind() {
        return kind;
    }

    public void setKind(Integer kind) {
        this.kind = kind;
    }

    /**
     * Passing null detaches the entity: myDao becomes null, so delete, update and refresh then
     * throw, and so does the first getUserApplications call.
     */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getUserDao() : null;
    }

    /**
     * Synchronized, so two threads calling at once run the query only once. Rows are matched on
     * USER_ID equal to this user's id. An empty result is cached too, because only null starts a
     * query, so rows added later are not seen through this instance.
     */
    public synchronized List<UserApplication> getUserApplications() {
        if (userApplications == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            userApplications = daoSession.getUserApplicationDao().queryBuilder()
                    .where(UserApplicationDao.Properties.UserId.eq(id)).list();
        }
        return userApplications;
    }

    /**
     * Removes this user's row through the attached UserDao; throws DaoException when detached.
     */
    public void delete() {
        attachedDao().delete(this);
    }

    public void update() {
        attachedDao().update(this);
    }

    /**
     * Reloads this entity's fields from its stored row, overwriting changes made with setters but
     * not yet saved.
     */
    public void refresh() {
        attachedDao().refresh(this);
    }

    /**
     * Shared guard for delete, update and refresh. It checks myDao rather than daoSession, but
     * __setDaoSession always sets both together.
     */
    private UserDao attachedDao() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        return myDao;
    }
}
