package co.midalor.sdk.internal.dao;

public class Application {

    private Long id;
    private Long resId;

    private transient DaoSession daoSession;
    private Resources resources;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getResId() {
        return resId;
    }

    public void setResId(Long resId) {
        this.resId = resId;
    }

    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }

    /** Loaded from RES_ID on first access when not set by the parser. */
    public synchronized Resources getResources() {
        if (resources == null && resId != null && daoSession != null) {
            resources = daoSession.getResourcesDao().load(resId);
        }
        return resources;
    }

    public synchronized void setResources(Resources resources) {
        this.resources = resources;
        resId = resources == null ? null : resources.getId();
    }
}
