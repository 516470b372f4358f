/*
 * Listening end that yields one ISocket per accepted peer.
 */
package fr.m2m.remote;

import java.io.IOException;

public interface IServerSocket {

    ISocket accept() throws IOException;

    void close() throws IOException;

}
