package fr.m2m.remote;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Client side of the link: a connection socket used once to learn two ports, a TCP question/answer
 * channel, and a stream channel (UDP or TCP) opened by the first startStream. All integers on the
 * wire are little-endian.
 */
public class RemoteClient implements IRemoteClient {

    ISocket client; // Socket : connexion / parametre emitton
    ISocket clientAsk; // Socket : question / réponse
    ISocket clientStream; // Socket : flux video unique

    private final InetAddress remoteAddr;
    private final int portStream;

    private final boolean useStreamUDP;

    /**
     * Opens the TCP connection socket; the constructor performs the port exchange. Any IOException
     * is rethrown unchecked.
     */
    public static final IRemoteClient connect(InetAddress remoteAddr, int remotePort, boolean useStreamUDP) {
        try {
            ISocket client = SocketFactory.getInstance().create(ISocketFactory.SocketType.TCP, remoteAddr, remotePort);
            return new RemoteClient(client, useStreamUDP);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads the ask port, then the stream port, in the order the server writes them, then connects
     * the ask channel to the same host. On any IOException the connection socket is closed, a
     * close failure is attached as suppressed, and a RuntimeException is thrown.
     */
    public RemoteClient(ISocket client, boolean useStreamUDP) {
        try {
            this.client = client;
            this.useStreamUDP = useStreamUDP;

            // Constructeur :
            // Récupération des ports distants pour les questions/réponses et le stream
            ByteBuffer portAsk = ByteBuffer.allocate(Integer.BYTES);
            portAsk.order(ByteOrder.LITTLE_ENDIAN);
            // Bytes land in the array directly, so the buffer position stays 0 and getInt later
            // reads from the start.
            client.read(portAsk.array());

            ByteBuffer portStreamBB = ByteBuffer.allocate(Integer.BYTES);
            portStreamBB.order(ByteOrder.LITTLE_ENDIAN);
            client.read(portStreamBB.array());

            // Récupération de l'adresse distante de la connexion avec le server
            remoteAddr = client.getRemoteInetAddress();
            portStream = portStreamBB.getInt();
            // The connection socket only carries the port exchange; the remote address was taken
            // before closing it.
            client.close();

            // Connexion au channel de question/réponse
            clientAsk = SocketFactory.getInstance().create(ISocketFactory.SocketType.TCP, remoteAddr, portAsk.getInt());

        } catch (IOException e) {
            try {
                client.close();
            } catch (IOException e1) {
                e.addSuppressed(e1);
            }
            throw new RuntimeException(e);
        }
    }

    /**
     * la commande est envoyée au server, la fonction retourne un ByteBuffer
     * contenant les données de la réponse, ou null si la commande reçue diffère
     *
     * ID commande (32bits) Taille donnes en byte n (32bits) donnes (n bytes)
     */
    public ByteBuffer ask(Command command) throws LostServerConnectionException {

        // Request frame: length (ID plus settings, not counting itself), ID, settings. With 6
        // settings bytes the buffer holds 14 bytes and the length field is 10.
        ByteBuffer bufferAsk = ByteBuffer.allocate(Integer.BYTES * 2 + command.getSettings().array().length);
        bufferAsk.order(ByteOrder.LITTLE_ENDIAN);

        ByteBuffer sizeCommdAnswer = ByteBuffer.allocate(Integer.BYTES);
        sizeCommdAnswer.order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer sizeDataAnswer = ByteBuffer.allocate(Integer.BYTES);
        sizeDataAnswer.order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer answerDataBuffer = null;

        // Création du paquet à envoyer au serveur
        bufferAsk.putInt(bufferAsk.capacity() - Integer.BYTES);
        bufferAsk.putInt(command.getID());
        bufferAsk.put(command.getSettings());

        try {
            // Envoi de la commande au serveur
            clientAsk.write(bufferAsk.slice().array());
            // Reception de la réponse
            clientAsk.read(sizeCommdAnswer.array());
            // The echoed command must hold at least its 4-byte ID; a shorter or negative length
            // throws IOException, which reaches the caller as RuntimeException.
            int sizeCommand = checkSize(sizeCommdAnswer.getInt(), Integer.BYTES);
            ByteBuffer answerCommandBuffer = ByteBuffer.allocate(sizeCommand);
            answerCommandBuffer.order(ByteOrder.LITTLE_ENDIAN);
            clientAsk.read(answerCommandBuffer.array());
            // After the ID is read, slice() keeps the remaining bytes as the settings.
            Command commandReceived = new Command(answerCommandBuffer.getInt(), answerCommandBuffer.slice());
            if (command.equals(commandReceived)) {
                // Lecture de la taille des donnés à retourner dans la réponse
                clientAsk.read(sizeDataAnswer.array());
                // A zero length is accepted and yields an empty buffer.
                int sizeData = checkSize(sizeDataAnswer.getInt(), 0); // Obtention du nombre de byte à lire

                // On alloue la taille du buffer de donnés en fonction de la taille recu
                answerDataBuffer = ByteBuffer.allocate(sizeData);
                answerDataBuffer.order(ByteOrder.LITTLE_ENDIAN);
                clientAsk.read(answerDataBuffer.array());
                // Returned with position 0 so the caller reads the data from its first byte.
                answerDataBuffer.rewind();
            } else {
                // Les données de la réponse à une autre commande sont lues et ignorées
                clientAsk.read(sizeDataAnswer.array());
                // The data is still consumed so the next ask starts on a frame boundary; the
                // method then returns null.
                clientAsk.read(new byte[checkSize(sizeDataAnswer.getInt(), 0)]);
            }

        } catch (SocketException e) {
            disconnect();
            throw new LostServerConnectionException("Connexion serveur perdue");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        return answerDataBuffer;
    }

    /**
     * The stream socket is created on the first call and reused afterwards. Sends START, waits for
     * the reply, and starts the receiving thread only if the reply is STARTOK echoing the same
     * command; otherwise it returns without starting anything.
     */
    public void startStream(Command command, Receiver streamReceive) throws LostServerConnectionException {

        Thread thStreamClient;

        if (clientStream == null) {
            ISocketFactory.SocketType streamSocketType = useStreamUDP ? ISocketFactory.SocketType.UDP : ISocketFactory.SocketType.TCP;
            try {
                clientStream = SocketFactory.getInstance().create(streamSocketType, remoteAddr, portStream);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        // START frame: type, length (ID plus settings), ID, settings. With 8 settings bytes the
        // buffer holds 20 bytes and the length field is 12.
        ByteBuffer bufferCommand = ByteBuffer.allocate(3 * Integer.BYTES + command.getSettings().capacity());
        bufferCommand.order(ByteOrder.LITTLE_ENDIAN);
        int sizeCommand = bufferCommand.capacity() - 2 * Integer.BYTES;

        // Création du paquet à envoyer au serveur
        bufferCommand.putInt(EStreamCommand.START.getValue());
        bufferCommand.putInt(sizeCommand);
        bufferCommand.putInt(command.getID());
        bufferCommand.put(command.getSettings().array());

        try {
            long timeStart = System.nanoTime();

            ByteBuffer packetID = ByteBuffer.allocate(Integer.BYTES);
            packetID.order(ByteOrder.LITTLE_ENDIAN);

            // Envoi de la commande de démarrage
            clientStream.write(bufferCommand.array());

            // Attente de l'acquittement
            clientStream.read(packetID.array());
            // Time runs from before the write until the first reply int arrives, so it includes
            // the server's handling of START.
            System.out.println("Stream channel: Round-trip delay: " + ((System.nanoTime() - timeStart) / 1000000.) + " ms");

            ByteBuffer sizeCommandBuffer = ByteBuffer.allocate(Integer.BYTES);
            sizeCommandBuffer.order(ByteOrder.LITTLE_ENDIAN);
            clientStream.read(sizeCommandBuffer.array());

            int commandsize = checkSize(sizeCommandBuffer.getInt(), Integer.BYTES);

            ByteBuffer startBufferCommand = ByteBuffer.allocate(commandsize);
            startBufferCommand.order(ByteOrder.LITTLE_ENDIAN);
            clientStream.read(startBufferCommand.array());

            // I) On vérifie que les ID sont égaux au niveau du stream
            // II) Si c'est le cas on créa le thread qui doit traiter les donnes obtenus
            // sur le stream
            // III) On démarre enfin le thread
            if ((packetID.getInt() == EStreamCommand.STARTOK.getValue())
                    && command.equals(new Command(startBufferCommand.getInt(), startBufferCommand.slice()))) {

                // Reads frames until one is not a STREAM frame for this command, such as the
                // server's END_OK reply to endStream; each STREAM payload is passed to
                // streamReceive on this thread. An IOException closes every channel.
                thStreamClient = new Thread(new Runnable() {
                    public void run() {
                        boolean endStream = false;
                        try {
                            while (!endStream) {

                                // Buffer de l'ID du paquet
                                ByteBuffer paquetID = ByteBuffer.allocate(Integer.BYTES);
                                paquetID.order(ByteOrder.LITTLE_ENDIAN);

                                // Buffers des tailles de commande et de données
                                ByteBuffer sizeBufferCommand = ByteBuffer.allocate(Integer.BYTES);
                                sizeBufferCommand.order(ByteOrder.LITTLE_ENDIAN);
                                ByteBuffer sizeBufferData = ByteBuffer.allocate(Integer.BYTES);
                                sizeBufferData.order(ByteOrder.LITTLE_ENDIAN);

                                // Lecture du paquet ID du paquet
                                clientStream.read(paquetID.array());
                                // Lecture de la taille de la commande
                                clientStream.read(sizeBufferCommand.array());
                                int sizeCommand = checkSize(sizeBufferCommand.getInt(), Integer.BYTES);
                                ByteBuffer commandBuffer = ByteBuffer.allocate(sizeCommand);
                                commandBuffer.order(ByteOrder.LITTLE_ENDIAN);
                                // Lecture de la commande
                                clientStream.read(commandBuffer.array());

                                // Reading into the arrays did not move the positions; resetting to
                                // 0 keeps getInt at the start.
                                paquetID.position(0);
                                commandBuffer.position(0);
                                Command commandReceive = new Command(commandBuffer.getInt(), commandBuffer.slice());

                                if (command.equals(commandReceive)
                                        && (paquetID.getInt() == EStreamCommand.STREAM.getValue())) {

                                    // Lecture de la taille des données cote client
                                    clientStream.read(sizeBufferData.array());
                                    int sizeData = checkSize(sizeBufferData.getInt(), 0);
                                    ByteBuffer dataBuffer = ByteBuffer.allocate(sizeData);
                                    dataBuffer.order(ByteOrder.LITTLE_ENDIAN);
                                    // Lecture de la data cote client
                                    clientStream.read(dataBuffer.array());
                                    dataBuffer.position(0);
                                    // On renvoi les donnes au thread principal
                                    streamReceive.receive(dataBuffer);
                                } else {
                                    System.out.println("Reception du packet END_OK");
                                    endStream = true;
                                }

                            }

                        } catch (IOException e) {
                            endStream = true;
                            disconnect();
                        }
                    }

                });
                thStreamClient.setName("Capture Client - Stream Rx");
                thStreamClient.start();
            }

        } catch (SocketException e) {
            disconnect();
            throw new LostServerConnectionException("Connexion serveur perdue");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Only sends END; the reply is consumed by the receiving thread started in startStream.
     * clientStream is only created by startStream, so that call must come first.
     */
    public void endStream(Command command) throws LostServerConnectionException {

        ByteBuffer bufferCommand = ByteBuffer.allocate(3 * Integer.BYTES + command.getSettings().capacity());
        bufferCommand.order(ByteOrder.LITTLE_ENDIAN);
        int sizeCommand = bufferCommand.capacity() - 2 * Integer.BYTES;

        bufferCommand.putInt(EStreamCommand.END.getValue());
        bufferCommand.putInt(sizeCommand);
        bufferCommand.putInt(command.getID());
        bufferCommand.put(command.getSettings().array());

        try {
            // Envoi de la commande au serveur
            clientStream.write(bufferCommand.array());

        } catch (SocketException e) {
            disconnect();
            throw new LostServerConnectionException("Connexion serveur perdue");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Rejects lengths below min, including negative values read from the peer.
     */
    private static int checkSize(int size, int min) throws IOException {
        if (size < min) {
            throw new IOException("Taille invalide : " + size);
        }
        return size;
    }

    /**
     * Closes the stream socket if it exists, then the ask and connection sockets; the first
     * IOException stops the sequence and is rethrown unchecked.
     */
    public void disconnect() {
        try {
            System.out.println("Fermeture des flux d'entree/sortie avec le server");
            // Le stream n'existe que si startStream a été appelé
            if (clientStream != null) {
                clientStream.close();
            }
            clientAsk.close();
            client.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

}
