/*
 * Provides the UDP flavour of ISocketFactory, giving a connected DatagramSocket the byte-stream
 * ISocket contract. A write is cut into datagrams of at most MAX_DATAGRAM bytes, and a read
 * assembles bytes from successive datagrams through the pending buffer. On the listening side, the
 * one DatagramSocket becomes the accepted socket once its first datagram arrives.
 */
package fr.m2m.remote;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;

/**
 * Sockets UDP (java.net.DatagramSocket), pour le channel de stream
 */
public class UDPSocketFactory implements ISocketFactory {

    private static final int MAX_DATAGRAM = 65507; // Taille max des données d'un datagramme UDP

    public SocketType getSocketType() {
        return SocketType.UDP;
    }

    public ISocket createSocket(InetAddress remoteAddr, int remotePort) throws IOException {
        DatagramSocket socket = new DatagramSocket();
        socket.connect(remoteAddr, remotePort);
        return new UDPSocket(socket);
    }

    public IServerSocket createSocketServer(InetAddress remoteAddress, int portLocal) throws IOException {
        final DatagramSocket socket = new DatagramSocket(portLocal);
        return new IServerSocket() {
            /**
             * Attend le premier datagramme et se connecte à son émetteur
             */
            public ISocket accept() throws IOException {
                // The accepted socket shares the listening DatagramSocket; the first datagram
                // stays in pending, so its bytes are returned by the next read instead of being
                // lost.
                UDPSocket accepted = new UDPSocket(socket);
                socket.connect(accepted.receive().getSocketAddress());
                return accepted;
            }

            // Skipping close once connected keeps an accepted socket usable after the listener is
            // closed.
            public void close() {
                // Une fois connectée, la DatagramSocket appartient à la socket acceptée
                if (!socket.isConnected()) {
                    socket.close();
                }
            }
        };
    }

    private static class UDPSocket implements ISocket {

        private final DatagramSocket socket;
        /**
         * One receive buffer reused for every datagram, sized for the largest payload.
         */
        private final DatagramPacket packet = new DatagramPacket(new byte[MAX_DATAGRAM], MAX_DATAGRAM);
        private ByteBuffer pending = ByteBuffer.allocate(0); // Reste du dernier datagramme reçu

        UDPSocket(DatagramSocket socket) {
            this.socket = socket;
        }

        private DatagramPacket receive() throws IOException {
            socket.receive(packet);
            // pending views the reused packet array, so the next receive overwrites it; receive is
            // only called once pending is empty.
            pending = ByteBuffer.wrap(packet.getData(), 0, packet.getLength());
            return packet;
        }

        public void read(byte[] buffer) throws IOException {
            int offset = 0;
            while (offset < buffer.length) {
                if (!pending.hasRemaining()) {
                    receive();
                }
                // Copies what the current datagram still holds: with 10 bytes pending and 4 still
                // wanted, 4 are copied and 6 stay for the next read.
                int count = Math.min(pending.remaining(), buffer.length - offset);
                pending.get(buffer, offset, count);
                offset += count;
            }
        }

        public void write(byte[] buffer) throws IOException {
            // A 78000-byte array goes out as two datagrams, offsets 0 and 65507, of 65507 and
            // 12493 bytes; an empty array sends nothing.
            for (int offset = 0; offset < buffer.length; offset += MAX_DATAGRAM) {
                socket.send(new DatagramPacket(buffer, offset, Math.min(MAX_DATAGRAM, buffer.length - offset)));
            }
        }

        public void close() {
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
