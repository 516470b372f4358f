/*
 * Passes the connect request, unchanged, to the static RemoteClient.connect method.
 */
package fr.m2m.remote;

import java.net.InetAddress;

public class RemoteClientProvider implements IRemoteClientProvider {

    public IRemoteClient connect(InetAddress remoteAddr, int remotePort, boolean useStreamUDP) {
        return RemoteClient.connect(remoteAddr, remotePort, useStreamUDP);
    }

}
