/*
 * Plain holder through which the session's managers share one context, DAO session, managers
 * controller and application configuration. Every field starts null and is filled only by its
 * setter, so a value must be set before anything reads it.
 */
package co.midalor.sdk.internal;

import android.content.Context;

import co.midalor.sdk.internal.dao.DaoSession;
import co.midalor.sdk.internal.net.controllers.ManagersController;

/**
 * Holds what the managers of one SDK session share.
 */
public class RaveSessionMediator {

    /**
     * Each getter returns the one instance last set, so all managers handed the same mediator see
     * the same objects and any later replacement.
     */
    private Context context;
    private DaoSession daoSession;
    private ManagersController managersController;
    private RaveApplicationConfiguration applicationConfig;

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public DaoSession getDaoSession() {
        return daoSession;
    }

    public void setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }

    public ManagersController getManagersController() {
        return managersController;
    }

    public void setManagersController(ManagersController managersController) {
        this.managersController = managersController;
    }

    public RaveApplicationConfiguration getApplicationConfig() {
        return applicationConfig;
    }

    public void setApplicationConfig(RaveApplicationConfiguration applicationConfig) {
        this.applicationConfig = applicationConfig;
    }
}
