package co.midalor.sdk.internal.core;

import co.midalor.sdk.core.RaveApplication;
import co.midalor.sdk.internal.dao.Application;

/**
 * A recommended application, read from the cached application row.
 */
public class RaveApplicationImpl implements RaveApplication {

    private final Application application;

    public RaveApplicationImpl(Application application) {
        this.application = application;
    }
}
