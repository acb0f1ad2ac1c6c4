/*
 * Sends a user lookup by email through the users API controller, and publishes the users found in
 * the reply.
 */
package co.midalor.sdk.internal;

import co.midalor.sdk.internal.net.action.v2.users.CheckUser;
import co.midalor.sdk.internal.net.action.v2.users.UserApiController;

/**
 * Other users on the server, through the "users" controller.
 */
public class RaveUserManager extends RaveApiManager {

    public RaveUserManager(RaveSessionMediator mediator) {
        super(mediator, UserApiController.class);
    }

    public void checkUser(String email) {
        send(new CheckUser(email));
    }

    /**
     * Receives the CheckUser reply and publishes only its data.users list.
     */
    public void CheckUser(CheckUser.Response response) {
        publish(response.data.users);
    }
}
