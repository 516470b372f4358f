/*
 * Server side of one connection: wait for and answer questions, wait for start and end of a
 * stream, send stream data, then close.
 */
package fr.m2m.remote;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface IRemoteServer {

    Command waitAskRequest() throws IOException;

    void answer(Command command, ByteBuffer buffer);

    Command waitStartStreamRequest() throws LostClientConnectionException, InterruptedException;

    Command waitEndStreamRequest() throws InterruptedException, LostClientConnectionException;

    void waitEndStreamRequest(Command command) throws LostClientConnectionException;

    void stream(Command command, ByteBuffer buffer);

    void close();

}
