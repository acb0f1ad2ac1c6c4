package co.midalor.sdk.internal.net.controllers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import co.midalor.sdk.internal.net.GGServiceManager;
import co.midalor.sdk.internal.net.GGStartActionServiceException;
import co.midalor.sdk.internal.net.action.IActionController;
import co.midalor.util.logger.RaveLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class ManagersController implements AbsApiController.Receiver, IActionController {
    private static final String TAG = ManagersController.class.getSimpleName();

    private final AtomicInteger mActionCounter = new AtomicInteger();
    /**
     * One thread serves the response handlers of all registered controllers.
     */
    private final HandlerThread mResponseHandlerThread = new HandlerThread("ResponseHandlerThread");
    private final Map<Class<? extends IApiController>, IApiController> mManagersMap = new HashMap<Class<? extends IApiController>, IApiController>();
    private final GGServiceManager mServiceManager;

    public ManagersController(Context context) {
        mServiceManager = GGServiceManager.getInstance();
        mServiceManager.initialize(context);

        // Started here so that getLooper in addToRegistry has a looper to return.
        mResponseHandlerThread.start();
    }

    public GGServiceManager getServiceManager() {
        return mServiceManager;
    }

    /**
     * Create an instance of API controller and add a reference to it to the
     * registry
     * 
     * @param controllerClass
     *            A reference to API controller class (deriving from
     *            {@link AbsApiController}) to create and register
     * @throws Exception
     *             if the controller is already registered
     * @throws NoSuchMethodException
     * @throws InvocationTargetException
     * @throws IllegalAccessException
     * @throws InstantiationException
     * @throws IllegalArgumentException
     */
    public void addToRegistry(Class<? extends AbsApiController<?>> controllerClass)
            throws NoSuchMethodException, IllegalArgumentException, InstantiationException, IllegalAccessException,
            InvocationTargetException, Exception {
        // A null class is ignored silently. Registering the same class a second time throws.
        if (controllerClass == null) {
            return;
        }

        if (mManagersMap.containsKey(controllerClass)) {
            throw new Exception("Controller already registered");
        }

        // The controller must declare a (Handler, IActionController) constructor. setAccessible
        // lets it be non-public.
        Constructor<?> constructor = controllerClass.getDeclaredConstructor(Handler.class,
                IActionController.class);
        constructor.setAccessible(true);

        Object controllerObject = null;
        if (constructor != null) {
            controllerObject = constructor.newInstance(new Handler(mResponseHandlerThread.getLooper()), this);
        }

        mManagersMap.put(controllerClass, (IApiController) controllerObject);
    }

    /**
     * Get a reference to the API controller instance
     * 
     * @param controllerClass
     *            Class-reference to the API controller instance
     * @return a reference to the API controller instance of a specific type if
     *         it was created and registered
     */
    @SuppressWarnings("unchecked")
    public <T> T getController(Class<T> controllerClass) {
        // Returns null for a class that was never registered.
        return (T) mManagersMap.get(controllerClass);
    }

    @Override
    public int getActionId() {
        // Atomic, so ids stay unique across threads; the first id is 1.
        return mActionCounter.incrementAndGet();
    }

    @Override
    public void sendAction(int actionId, Intent intent, long delay) {
        if (mServiceManager != null) {
            try {
                // Start failures are only logged, so the caller still receives an id for an action
                // that never started.
                mServiceManager.startAction(actionId, intent, delay);
            } catch (GGStartActionServiceException e) {
                RaveLog.e(TAG, null, e);
            }
        } else {
            RaveLog.e(TAG, "Service manager is null - Cannot start actions");
        }
    }

    @Override
    public AbsApiController.Receiver getReceiver() {
        return this;
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
    }
}
