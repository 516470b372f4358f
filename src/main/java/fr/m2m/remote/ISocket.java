package fr.m2m.remote;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;

public interface ISocket {

    /**
     * Lit jusqu'à remplir entièrement le tableau
     */
    void read(byte[] buffer) throws IOException;

    /**
     * Sends the whole array; the UDP version splits it into several datagrams when needed.
     */
    void write(byte[] buffer) throws IOException;

    /**
     * Envoi les octets restants du buffer
     */
    default void write(ByteBuffer buffer) throws IOException {
        // Consumes the buffer: its position moves to its limit.
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        write(data);
    }

    void close() throws IOException;

    boolean isClosed();

    /**
     * @return l'adresse distante de la connexion
     */
    InetAddress getRemoteInetAddress();

}
