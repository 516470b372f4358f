/*
 * Provides the TCP flavour of ISocketFactory: a client socket connects directly, and a listening
 * ServerSocket is wrapped so that each accepted connection becomes a TCPSocket. TCPSocket turns
 * the stream API into the ISocket contract, where a read returns only once the whole array is
 * filled.
 */
package fr.m2m.remote;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

/**
 * Sockets TCP (java.net.Socket / ServerSocket)
 */
public class TCPSocketFactory implements ISocketFactory {

    public SocketType getSocketType() {
        return SocketType.TCP;
    }

    public ISocket createSocket(InetAddress remoteAddr, int remotePort) throws IOException {
        return new TCPSocket(new Socket(remoteAddr, remotePort));
    }

    public IServerSocket createSocketServer(InetAddress remoteAddress, int portLocal) throws IOException {
        final ServerSocket serverSocket = new ServerSocket(portLocal);
        return new IServerSocket() {
            public ISocket accept() throws IOException {
                // Each call blocks until a peer connects and wraps that new Socket.
                return new TCPSocket(serverSocket.accept());
            }

            // Closes the listener only; sockets already returned by accept stay open.
            public void close() throws IOException {
                serverSocket.close();
            }
        };
    }

    private static class TCPSocket implements ISocket {

        private final Socket socket;

        TCPSocket(Socket socket) {
            this.socket = socket;
        }

        public void read(byte[] buffer) throws IOException {
            InputStream input = socket.getInputStream();
            int offset = 0;
            while (offset < buffer.length) {
                // A read may return fewer bytes than asked, e.g. a 10-byte array filled by reads
                // of 6 then 4, hence the loop; -1 marks end of stream.
                int count = input.read(buffer, offset, buffer.length - offset);
                if (count < 0) {
                    // Le distant a fermé la connexion
                    throw new SocketException("Connexion fermée par le distant");
                }
                offset += count;
            }
        }

        public void write(byte[] buffer) throws IOException {
            socket.getOutputStream().write(buffer);
        }

        public void close() throws IOException {
            socket.close();
        }

        public boolean isClosed() {
            return socket.isClosed();
        }

        public InetAddress getRemoteInetAddress() {
            return socket.getInetAddress();
        }
    }

}
