package co.midalor.sdk.internal;

import co.midalor.sdk.internal.net.action.v2.groups.GroupsApiController;

/**
 * Groups on the server, through the "groups" controller.
 */
public class RaveGroupsApiManager extends RaveApiManager {

    public RaveGroupsApiManager(RaveSessionMediator mediator) {
        super(mediator, GroupsApiController.class);
    }
}
