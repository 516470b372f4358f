/*
 * Waits for a client on three ports, or cancels a waiting accept.
 */
package fr.m2m.remote;

import java.io.IOException;

public interface IRemoteServerProvider {

    IRemoteServer accept(int portConnexion, int portAsk, int portStream, boolean useStreamUDP) throws IOException;

    void cancel(int portConnexion);

}
