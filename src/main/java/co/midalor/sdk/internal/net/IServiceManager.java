/*
 * Contract for registering servers by type, taking connection status changes and setting the
 * dispatch period in milliseconds.
 */
package co.midalor.sdk.internal.net;

import co.midalor.sdk.internal.net.servers.AbsServer;

public interface IServiceManager {
    boolean registerServerByType(ServerType serverType, AbsServer server);

    void updateConnectionStatus(boolean hasConnection);

    void setDispatchPeriod(long dispatchPeriodInMillis);
}
