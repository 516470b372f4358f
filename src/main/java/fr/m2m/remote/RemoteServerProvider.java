/*
 * Forwards accept and cancel to RemoteServer's static methods, which track pending accepts in one
 * shared map keyed by connection port.
 */
package fr.m2m.remote;

import java.io.IOException;

public class RemoteServerProvider implements IRemoteServerProvider {

    public IRemoteServer accept(int portConnexion, int portAsk, int portStream, boolean useStreamUDP) throws IOException {
        return RemoteServer.accept(portConnexion, portAsk, portStream, useStreamUDP);
    }

    public void cancel(int portConnexion) {
        RemoteServer.cancel(portConnexion);
    }

}
