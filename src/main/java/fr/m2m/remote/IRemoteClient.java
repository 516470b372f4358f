/*
 * Client side: question with reply, a stream delivered to a Receiver, and disconnect.
 */
package fr.m2m.remote;

import java.nio.ByteBuffer;

public interface IRemoteClient {

    ByteBuffer ask(Command command) throws LostServerConnectionException;

    void startStream(Command command, Receiver streamReceive) throws LostServerConnectionException;

    void endStream(Command command) throws LostServerConnectionException;

    void disconnect();

}
