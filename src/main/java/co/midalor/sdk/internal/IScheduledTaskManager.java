package co.midalor.sdk.internal;

import co.midalor.sdk.internal.net.action.v2.IAction;

/**
 * Gives a delayed action the id it is queued under, so the same action is not queued twice.
 */
public interface IScheduledTaskManager {
    int getScheduledActionId(IAction<?> action);
}
