/*
 * Sends API actions to a background service and routes their results back. initAction registers
 * the caller's operation callback under a new id, packs the action, this receiver, the path
 * segment, session id and timeout into an Intent, and passes it to the action controller. When the
 * result arrives, onReceiveResult picks a response-processor method by reflection, an Error method
 * for failures or one named after the action class for successes, and invokes it. During that call
 * the action's callback is the completion callback used by publishOperationResult and
 * publishError. Afterwards the bundle goes on to the shared receiver.
 */
package co.midalor.sdk.internal.net.controllers;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.SparseArray;

import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.internal.IOperationManager;
import co.midalor.sdk.internal.IScheduledTaskManager;
import co.midalor.sdk.internal.core.RaveCoreAuthentication;
import co.midalor.sdk.internal.net.GGServiceManager;
import co.midalor.sdk.internal.net.action.IActionController;
import co.midalor.sdk.internal.net.action.v2.IAction;
import co.midalor.sdk.internal.net.action.v2.ITimeoutProvider;
import co.midalor.sdk.internal.net.action.v2.pojo.IBaseResponseProcessor;
import co.midalor.util.logger.RaveLog;

import java.io.Serializable;
import java.lang.reflect.Method;

/**
 * Contains logic for generic request (request processing / callbacks)
 */
public abstract class AbsApiController<O extends IBaseResponseProcessor> extends ResultReceiver implements IApiController,
        IOperationManager, IScheduledTaskManager {

    private static final String TAG = AbsApiController.class.getSimpleName();

    public static final int DEFAULT_ACTION_ID = -1;
    public static final int ACTION_ALREADY_QUEUED = -2;

    /**
     * Fixed per controller; sent as API_PATH_PARAM unless initAction is called with skipPath.
     */
    private final String PATH_SEGMENT;
    /**
     * Static, so ids stay distinct across all controller instances even though each keeps its own
     * map; it is only ever incremented.
     */
    private static int callbackId;

    // Operation callbacks keyed by the callback hash stored in each action
    private SparseArray<IOperationCallback> mActionCallbackMap = new SparseArray<IOperationCallback>();

    /**
     * initAction copies the current value into mActionCallbackMap, so changing it later does not
     * redirect actions already sent.
     */
    protected IOperationCallback mOperationCallback;

    // For synchronization between post result / callback and actual data manipulation
    protected IOperationCallback mCompletionCallback;
    /**
     * Serializes processor calls that have a registered callback, so mCompletionCallback holds one
     * action's callback at a time.
     */
    protected Object mCompletionLock = new Object();

    private O mResponseProcessor;
    private IActionController mActionController;
    /**
     * Taken from the action controller at construction; every result bundle is passed on to it
     * after local processing.
     */
    private Receiver mReceiver;

    public interface Receiver {
        void onReceiveResult(int resultCode, Bundle resultData);
    }

    protected AbsApiController(Handler handler, IActionController actionController, String pathSegment) {
        super(handler);
        this.mActionController = actionController;
        this.mReceiver = actionController.getReceiver();
        this.PATH_SEGMENT = pathSegment;
    }

    public void setResultProcessor(O o) {
        mResponseProcessor = o;
    }

    protected int getActionId() {
        if (mActionController != null) {
            return mActionController.getActionId();
        } else {
            return DEFAULT_ACTION_ID;
        }
    }

    protected int initAction(IAction<?> action) {
        return initAction(action, 0L, false);
    }

    protected int initAction(IAction<?> action, long delay) {
        return initAction(action, delay, false);
    }

    protected int initAction(IAction<?> action, boolean skipPath) {
        return initAction(action, 0L, skipPath);
    }

    protected int initAction(IAction<?> action, long delay, boolean skipPath) {

        // Create the new intent
        Intent intent = new Intent();

        // Example: with a callback set and callbackId at 0, the map gains entry 1 and the action
        // carries hash 1.
        if (mOperationCallback != null) {
            mActionCallbackMap.put(++callbackId, mOperationCallback);
            action.setCallbackHash(callbackId);
        }

        // A positive delay takes its id from getScheduledActionId(action); otherwise the action
        // controller hands out a fresh id.
        int actionId = delay > 0 ? getScheduledActionId(action) : mActionController.getActionId();
        // If that id is already scheduled, the registration just made is undone and
        // ACTION_ALREADY_QUEUED (-2) is returned, so nothing is sent.
        if (GGServiceManager.getInstance().isActionScheduled(actionId)) {
            if (mOperationCallback != null) {
                mActionCallbackMap.remove(action.getCallbackHash());
            }
            RaveLog.d(TAG, "Action is already queued, returning");
            return ACTION_ALREADY_QUEUED;
        }

        // Put the action itself
        intent.putExtra("ACTION_PARAM", action);

        // Put the response handler containing the logic to execute
        intent.putExtra("RECEIVER_PARAM", this);

        // Put the api controller path segment - to compose API path
        if (!skipPath) {
            intent.putExtra("API_PATH_PARAM", getApiControllerPathSegment());
        }

        // Put the active session id param
        intent.putExtra("SID_PARAM", ((RaveCoreAuthentication) MidaLor.authenticationManager)
                .getSessionID());

        // Must run before sendAction, since the timeout travels inside the intent.
        setActionTimeout(action, intent);

        // Send an intent to start it
        mActionController.sendAction(actionId, intent, delay);

        return actionId;
    }

    /**
     * An ITimeoutProvider action's own timeout wins over the NetworkTimeout setting; a null value
     * adds no TIMEOUT extra.
     */
    private static void setActionTimeout(IAction<?> action, Intent intent) {
        Integer actionTimeout;
        if (action instanceof ITimeoutProvider) {
            actionTimeout = ((ITimeoutProvider) action).getTimeout();
        } else {
            actionTimeout = RaveSettings.getAsInteger(RaveSettings.General.NetworkTimeout);
        }

        if (actionTimeout != null) {
            intent.putExtra("TIMEOUT", actionTimeout);
        }
    }

    /**
     * ResultReceiver delivers this on the thread of the Handler given to the constructor.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // Get the action the result belongs to
        IAction<?> action = (IAction<?>) resultData.getSerializable("ACTION_PARAM");
        // Without a processor or an action in the bundle, nothing is invoked and the bundle goes
        // straight to mReceiver.
        if (mResponseProcessor != null && action != null) {
            // Check if action result contains RESULT param
            Serializable result = resultData.getSerializable("RESULT_PARAM");
            if (result != null) {
                try {
                    // Determine the name of the action
                    String actionName = action.getClass().getSimpleName();
                    RaveLog.d(TAG, "actionName:" + actionName);

                    // The error branch runs only when the result's class equals the action's error
                    // class exactly; any other class, a subclass included, takes the success
                    // branch.
                    boolean hasBundleParameter = false;
                    Method processor = null;
                    // Check if result param is of the action's error type
                    if (result.getClass().equals(action.getErrorClass())) {
                        // Result is an error - API request fails.
                        // Get ERROR processor method.
                        resultData.putSerializable("RESULT_STATUS_PARAM", IAction.ActionStatus.FAIL);

                        // Check if processor contains this method (the last match is used)
                        Method[] methodArray = mResponseProcessor.getClass().getMethods();
                        for (Method method : methodArray) {
                            // Only the first parameter is checked, and it may be a supertype of
                            // the error class; the chosen error method is called with the result
                            // alone.
                            if ("Error".equals(method.getName())
                                    && method.getParameterTypes()[0].isAssignableFrom(action.getErrorClass())) {
                                processor = method;
                            }
                        }
                    } else {
                        // Otherwise the API request succeeds.
                        resultData.putSerializable("RESULT_STATUS_PARAM", IAction.ActionStatus.SUCCESS);

                        // Get SUCCESS processor method.
                        try {
                            // For an action class FooAction returning Bar, a public FooAction(Bar)
                            // is tried first, then FooAction(Bar, Bundle), which sets
                            // hasBundleParameter; if neither exists, the NoSuchMethodException
                            // lands in the catch below and is only logged.
                            processor = mResponseProcessor.getClass().getMethod(actionName, action.getReturnClass());
                        } catch (NoSuchMethodException e) {
                            processor = mResponseProcessor.getClass().getMethod(actionName, action.getReturnClass(),
                                    Bundle.class);
                            hasBundleParameter = true;
                        }
                    }

                    // The hash initAction put on the action finds the callback that was current
                    // when the action was started.
                    int key = action.getCallbackHash();
                    IOperationCallback operationCallback = mActionCallbackMap.get(key);

                    // Call the processor method with the result
                    // (and the bundle, if the method accepts it)
                    if (processor != null) {
                        if (operationCallback != null) {
                            // Publishing from inside the processor method reaches this action's
                            // callback, because mCompletionCallback is set for the call and
                            // cleared in finally even if the method throws.
                            synchronized (mCompletionLock) {
                                mCompletionCallback = operationCallback;
                                try {
                                    if (hasBundleParameter) {
                                        processor.invoke(mResponseProcessor, result, resultData);
                                    } else {
                                        processor.invoke(mResponseProcessor, result);
                                    }
                                } finally {
                                    mCompletionCallback = null;
                                    mActionCallbackMap.remove(key);
                                }
                            }
                        } else {
                            // No registered callback: publishOperationResult then falls back to
                            // mOperationCallback, while publishError reaches no one.
                            RaveLog.d(TAG, "Invoking method " + processor.getName() + " with response processor "
                                    + mResponseProcessor.getClass().getName());
                            processor.invoke(mResponseProcessor, result);
                        }
                    }
                } catch (Exception e) { // Various reflection-related
                                        // exceptions
                    RaveLog.e(TAG, "There was an error processing action " + action.getClass().getSimpleName() + ": "
                            + e.getMessage(), e);
                } finally {
                    // Removes the entry on every path, including a missing processor or a
                    // reflection failure, so finished actions leave no callback behind.
                    mActionCallbackMap.remove(action.getCallbackHash());
                }
            }

        }

        // Send received bundle to other receivers
        if (mReceiver != null) {
            // Runs for every result, whether or not a processor method was found or succeeded; if
            // a result was present, the bundle now also holds RESULT_STATUS_PARAM.
            mReceiver.onReceiveResult(resultCode, resultData);
        }
    }

    @Override
    public void terminate() {
    }

    public String getApiControllerPathSegment() {
        return PATH_SEGMENT;
    }

    public void setOperationCallback(IOperationCallback operationCallback) {
        mOperationCallback = operationCallback;
    }

    @Override
    public void publishOperationResult(int actionId, Object result) {
        // The completion callback, set only while a callback-backed processor call runs, takes
        // priority over the controller-wide callback; exceptions from either are logged and never
        // rethrown to the caller.
        if (mCompletionCallback != null) {
            try {
                mCompletionCallback.publishResult(actionId, result);
            } catch (Throwable t) {
                RaveLog.e(TAG,
                        "An error occurred inside the publishResult() callback of "
                                + mCompletionCallback.getClass().getName(), t);
            }
        } else if (mOperationCallback != null) {
            try {
                mOperationCallback.publishResult(actionId, result);
            } catch (Throwable t) {
                RaveLog.e(TAG, "An error occurred inside the publishResult() callback of "
                        + mOperationCallback.getClass().getName(), t);
            }
        }
    }

    @Override
    public void publishError(int actionId, String errorMessage) {
        // There is no fallback to mOperationCallback here, so errors published outside a
        // callback-backed processor call are dropped.
        if (mCompletionCallback != null) {
            try {
                mCompletionCallback.error(actionId, errorMessage);
            } catch (Throwable t) {
                RaveLog.e(TAG,
                        "An error occurred inside the error() callback of "
                                + mCompletionCallback.getClass().getName(), t);
            }
        }
    }
}
