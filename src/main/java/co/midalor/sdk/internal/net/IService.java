/*
 * Contract for registering a server under a ServerType, with success reported as a boolean.
 */
package co.midalor.sdk.internal.net;

import co.midalor.sdk.internal.net.servers.AbsServer;

public interface IService {
    boolean registerServerByType(ServerType serverType, AbsServer server);
}
