/*
 * Opens an IRemoteClient to a server address and connection port.
 */
package fr.m2m.remote;

import java.net.InetAddress;

public interface IRemoteClientProvider {

    IRemoteClient connect(InetAddress remoteAddr, int remotePort, boolean useStreamUDP);

}
