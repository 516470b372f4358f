package fr.m2m.remote;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Fabrique d'un type de socket, chargée par SocketFactory via ServiceLoader
 */
public interface ISocketFactory {

    enum SocketType {
        TCP, UDP
    }

    /**
     * Tells the transport apart so that a TCP or a UDP factory can be chosen.
     */
    SocketType getSocketType();

    /**
     * Opens the socket at once; for UDP this only fixes the peer, nothing is sent.
     */
    ISocket createSocket(InetAddress remoteAddr, int remotePort) throws IOException;

    /**
     * @param remoteAddress adresse distante attendue, peut être null
     * @param portLocal     port d'écoute
     */
    IServerSocket createSocketServer(InetAddress remoteAddress, int portLocal) throws IOException;

}
