/*
 * Holds one APPLICATION row whose RES_ID names a Resources row, and loads that linked row lazily
 * through the DAO session the entity is attached to.
 */
package co.midalor.sdk.internal.dao;

public class Application {

    private Long id;
    private Long resId;

    private transient DaoSession daoSession;
    private Resources resources;
    private transient Long resourcesResolvedKey;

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

    /** Loaded from RES_ID on first access, or after RES_ID changes, when not set by the parser. */
    public synchronized Resources getResources() {
        Long key = resId;
        // Example: after a load for resId 5, changing resId to 7 makes same false, so the cached
        // object is dropped and row 7 is loaded. With no session attached nothing loads and null
        // is returned.
        boolean same = key == null ? resourcesResolvedKey == null : key.equals(resourcesResolvedKey);
        if (!same) {
            resources = null;
            resourcesResolvedKey = null;
        }
        if (resources == null && key != null && daoSession != null) {
            resources = daoSession.getResourcesDao().load(key);
            resourcesResolvedKey = key;
        }
        return resources;
    }

    public synchronized void setResources(Resources resources) {
        this.resources = resources;
        // Keeps RES_ID in step with the object, so the next getResources call sees equal keys and
        // returns it without a load.
        resId = resources == null ? null : resources.getId();
        resourcesResolvedKey = resId;
    }
}
