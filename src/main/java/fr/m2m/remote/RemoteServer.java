package fr.m2m.remote;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Server side of the link. The connection socket sends the ask and stream ports once; the ask
 * channel carries length-prefixed questions and answers over TCP; the stream channel (UDP or TCP)
 * receives START, END and CLOSE and sends STARTOK, ENDOK and STREAM frames back. Integers are
 * little-endian.
 */
public class RemoteServer implements IRemoteServer {

    private int portAsk;
    private int portStream;
    private IServerSocket server; // Pour la réception des demandes de questions/réponses
    private ISocket socketAsk; // Pour les question/réponses
    private ISocket socketStream; // Pour le flux vidéo
    private Command commandReceive; // Pour la gestion des flux vidéo
    private Command commandStart; // START reçu et pas encore rendu par waitStartStreamRequest
    private Command commandEnd; // END reçu et pas encore rendu par waitEndStreamRequest
    private boolean connectionClientLost = false; // Lorsque le client ne répond pas

    /**
     * Guards commandStart, commandEnd and connectionClientLost, and serializes every write on
     * socketStream between the receiving thread and stream().
     */
    private final ReentrantLock lock = new ReentrantLock(); // Sémaphore

    Condition waitStartStreamSignal = lock.newCondition();
    Condition waitEndStreamSignal = lock.newCondition();

    Thread threadStream; // Thread de réception du stream

    /**
     * Listening connection servers keyed by port, shared by all instances, so cancel can close one
     * while accept waits on it.
     */
    private static Map<Integer, IServerSocket> serverSocketMap = new ConcurrentHashMap<Integer, IServerSocket>();

    private static final int MAX_COMMAND_SIZE = 16 * 1024 * 1024; // Taille maximale d'une commande reçue

    /**
     * Only one pending accept per connection port; a second one on a busy port throws
     * RuntimeException. Blocks until a client connects; the entry is removed once it does.
     */
    public static IRemoteServer accept(int portConnexion, int portAsk, int portStream, boolean useStreamUDP) throws IOException {
        if (serverSocketMap.containsKey(portConnexion))
            throw new RuntimeException();

        IServerSocket server = SocketFactory.getInstance().createServer(ISocketFactory.SocketType.TCP, null, portConnexion);
        serverSocketMap.put(portConnexion, server);
        ISocket socket = server.accept();
        serverSocketMap.remove(portConnexion);
        return new RemoteServer(socket, server, portAsk, portStream, useStreamUDP);
    }

    public static void cancel(int portConnexion) {
        IServerSocket serverSocket = serverSocketMap.remove(portConnexion);
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 
     * @param server
     * @param portAsk    = port for ask
     * @param portStream = port for video stream
     */
    private RemoteServer(ISocket socket, IServerSocket server, int portAsk, int portStream, boolean useStreamUDP) {

        // Order matters: the ask server and the stream server must both listen before the ports
        // are written, because the client connects to the ask port as soon as it has read them.
        // The ask server accepts one client and is closed; the stream thread starts only after
        // that, and the connection socket is closed last.
        try {
            // Création du paquet contenant les ports
            this.portAsk = portAsk;
            this.portStream = portStream;
            ByteBuffer buffer = ByteBuffer.allocate(Integer.BYTES * 2);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            buffer.putInt(portAsk);
            buffer.putInt(portStream);

            // Serveur pour la connexion
            this.server = server;
            // Création du serveur pour les question/réponses.
            IServerSocket serverAsk = SocketFactory.getInstance().createServer(ISocketFactory.SocketType.TCP, socket.getRemoteInetAddress(), this.portAsk);
            /* Thread de reception du stream (son constructeur ouvre le serveur du stream) */
            threadStream = new Thread(new ThreadStream(socket.getRemoteInetAddress(), useStreamUDP));
            threadStream.setName("Capture - Remote Stream");
            // Envoi des ports une fois les serveurs en écoute
            socket.write(buffer.array());
            // Blocks until the client connects to the ask port.
            socketAsk = serverAsk.accept();
            // Plus besoin du serveur, on le ferme
            serverAsk.close();
            threadStream.start();
            /* Fermeture du socket de connexion */
            socket.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Attend jusqu'à la réception d'une question
     * 
     * @return la commande envoyé par le client
     */
    public Command waitAskRequest() throws IOException {
        // Lecture de la taille du message
        ByteBuffer sizeBuffer = ByteBuffer.allocate(Integer.BYTES);
        sizeBuffer.order(ByteOrder.LITTLE_ENDIAN);
        socketAsk.read(sizeBuffer.array());

        // At least 4 bytes for the ID and at most MAX_COMMAND_SIZE; anything else throws
        // IOException before allocating.
        int size = checkSize(sizeBuffer.getInt(), Integer.BYTES);

        ByteBuffer commandBuffer = ByteBuffer.allocate(size);
        commandBuffer.order(ByteOrder.LITTLE_ENDIAN);
        socketAsk.read(commandBuffer.array());

        // Settings are the bytes after the ID.
        return new Command(commandBuffer.getInt(), commandBuffer.slice());

    }

    /**
     * Envoi une réponse
     * 
     * @param command
     * @param buffer
     */
    public void answer(Command command, ByteBuffer buffer) {

        // Writes two frames: the command echo (length, ID, settings), which the client compares
        // with what it sent, then the data (length, bytes). The remaining bytes of buffer are sent
        // and its position advances to its limit; with 10 bytes remaining the data frame is 14
        // bytes with length 10.
        try {
            /* Commande de retour */
            ByteBuffer commandBuffer = ByteBuffer.allocate(Integer.BYTES * 2 + command.getSettings().array().length);
            commandBuffer.order(ByteOrder.LITTLE_ENDIAN);
            commandBuffer.putInt(commandBuffer.capacity() - Integer.BYTES);
            commandBuffer.putInt(command.getID());
            commandBuffer.put(command.getSettings());
            socketAsk.write(commandBuffer.array());
            /* Données de la commande */
            ByteBuffer answerBuffer = ByteBuffer.allocate(Integer.BYTES + buffer.remaining());
            answerBuffer.order(ByteOrder.LITTLE_ENDIAN);
            answerBuffer.putInt(answerBuffer.capacity() - Integer.BYTES);
            answerBuffer.put(buffer);
            socketAsk.write(answerBuffer.array());

        } catch (IOException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Attend jusqu'à la réception d'un message "START"ou jusqu'à la perte de la
     * connexion cote client
     * 
     * @return renvoi la commande pour le stream avec ses paramètres
     */

    public Command waitStartStreamRequest() throws LostClientConnectionException, InterruptedException {

        // The loop covers spurious wakeups. A lost connection wins over a pending START, and once
        // set every later call throws.
        lock.lock();
        try {
            while (commandStart == null && !connectionClientLost) {
                waitStartStreamSignal.await();
            }
            if (connectionClientLost) {
                System.out.println("throw a LostClientConnectionException");
                throw new LostClientConnectionException("Connexion client perdue");
            } else {
                Command command = commandStart;
                // Cleared so each START is returned once; if several arrive before a call, only
                // the latest is kept.
                commandStart = null;
                return command;
            }
        } finally {
            lock.unlock();
        }

    }

    /**
     * Attend jusqu'à la réception d'un message "END" ou jusqu'à la perte de la
     * connexion cote client
     * 
     * @return renvoi la commande pour le stream avec ses paramètres
     */
    public Command waitEndStreamRequest() throws InterruptedException, LostClientConnectionException {

        lock.lock();
        try {
            while (commandEnd == null && !connectionClientLost) {
                waitEndStreamSignal.await();
            }
            if (connectionClientLost) {
                System.out.println("throw a LostClientConnectionException");
                throw new LostClientConnectionException("Connexion client perdue");
            } else {
                Command command = commandEnd;
                commandEnd = null;
                return command;
            }

        } finally {
            lock.unlock();
        }

    }

    /**
     * Attend jusqu'à la réception d'un message "END" avec le même Command qu'en
     * argument ou jusqu'à la perte de la connexion cote client
     * 
     */
    public void waitEndStreamRequest(Command command) throws LostClientConnectionException {

        lock.lock();
        try {
            boolean sameCommand = false;
            // END frames for other commands are consumed and dropped until one matches.
            while (!sameCommand) {
                while (commandEnd == null && !connectionClientLost) {
                    waitEndStreamSignal.await();
                }
                if (connectionClientLost) {
                    throw new LostClientConnectionException("Connexion client perdue");
                }
                sameCommand = command.equals(commandEnd);
                commandEnd = null;
            }
        } catch (InterruptedException e) {
            // Interruption is turned into an unchecked exception since this overload declares no
            // InterruptedException.
            throw new RuntimeException("Thread interrompu dans la methode waitEndStreamRequest ");
        } finally {
            lock.unlock();
        }

    }

    /**
     * Cette méthode permet d'envoyer au client un flux vidéo
     * 
     * @param buffer
     */
    public void stream(Command command, ByteBuffer buffer) {

        // socketStream is assigned by the receiving thread once the client connects, so this must
        // not run before then. Once the socket is closed, frames are dropped silently.
        if (socketStream.isClosed()) {
            return;
        }

        try {

            // Frame: type, length (ID plus settings), ID, settings, then data length and data.
            // With 8 settings bytes the header is 20 bytes with length 12.
            ByteBuffer bufferCommand = ByteBuffer.allocate(3 * Integer.BYTES + command.getSettings().capacity());
            bufferCommand.order(ByteOrder.LITTLE_ENDIAN);
            int sizeCommand = bufferCommand.capacity() - 2 * Integer.BYTES;

            // Création du paquet à envoyer au client
            bufferCommand.putInt(EStreamCommand.STREAM.getValue());
            bufferCommand.putInt(sizeCommand);
            bufferCommand.putInt(command.getID());
            bufferCommand.put(command.getSettings().array());

            // Held across the three writes so STARTOK and ENDOK from the receiving thread cannot
            // fall between header, length and data.
            lock.lock();
            try {
                // Envoi de l'ID de la commande
                socketStream.write(bufferCommand.array());
                // Envoi de la taille des données
                ByteBuffer bufferData = ByteBuffer.allocate(Integer.BYTES);
                bufferData.order(ByteOrder.LITTLE_ENDIAN);
                bufferData.putInt(buffer.remaining());
                socketStream.write(bufferData.array());
                // Envoi des données
                socketStream.write(buffer);
            } finally {
                lock.unlock();
            }

        } catch (IOException e) {
            // A write failure closes every socket; the caller gets no exception and later calls
            // return at the closed check.
            close();
        }

    }

    /**
     * Bounds allocations driven by peer lengths: 16 * 1024 * 1024 = 16,777,216 bytes at most;
     * negative values also fail.
     */
    private static int checkSize(int size, int min) throws IOException {
        if (size < min || size > MAX_COMMAND_SIZE) {
            throw new IOException("Taille invalide : " + size);
        }
        return size;
    }

    /**
     * Ferme les sockets de stream, de question/réponse et le serveur
     */
    public void close() {
        // Each socket is closed in its own try so one failure does not keep the others open.
        // socketAsk and server are nulled so a second call skips them; socketStream stays set
        // because the receiving loop tests isClosed.
        try {
            if (socketStream != null && !socketStream.isClosed()) {
                socketStream.close();
            }
        } catch (IOException e1) {
            System.err.println("Erreur sur la fermeture de la socket STREAM");
        }

        try {
            if (socketAsk != null) {
                socketAsk.close();
                socketAsk = null;
            }

        } catch (IOException e1) {
            System.err.println("Erreur sur la fermeture de la socket ASK");
        }

        try {
            if (server != null) {
                this.server.close();
                this.server = null;
            }
        } catch (IOException e) {
            System.err.println("Erreur sur la fermeture de la socket Server");
        }
    }

    /**
     * Thread de réception des paquets du stream
     */
    public class ThreadStream implements Runnable {

        private final IServerSocket serverStream; // Serveur du stream

        /**
         * Opens the stream server with the outer portStream; this runs in the RemoteServer
         * constructor, before the ports are sent.
         */
        public ThreadStream(InetAddress remoteInetAddress, boolean useStreamUDP) {
            try {
                ISocketFactory.SocketType serverSocketType = useStreamUDP ? ISocketFactory.SocketType.UDP : ISocketFactory.SocketType.TCP;
                serverStream = SocketFactory.getInstance().createServer(serverSocketType, remoteInetAddress, portStream);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Tant que le client est connecté
         *
         * Reception du paquet START Reception du paquet END Reception du paquet CLOSE
         */
        public void run() {

            // Accepter le thread UDP/TCP
            try {
                // Accepts a single client, then stops listening. A failure here ends this thread
                // with a RuntimeException.
                socketStream = serverStream.accept();
                serverStream.close();
            } catch (IOException e1) {
                throw new RuntimeException(e1);
            }

            // Tant que le client est connecté
            while (!socketStream.isClosed()) {

                // The loop ends once close() has closed socketStream. Packet types other than
                // START, END and CLOSE are ignored after their 4-byte type is read.
                ByteBuffer packetID = ByteBuffer.allocate(Integer.BYTES);
                packetID.order(ByteOrder.LITTLE_ENDIAN);

                try {

                    socketStream.read(packetID.array());

                    // Demande de démarrage du stream video
                    if (packetID.getInt(0) == EStreamCommand.START.getValue()) {

                        ByteBuffer sizeCommandBuffer = ByteBuffer.allocate(Integer.BYTES);
                        sizeCommandBuffer.order(ByteOrder.LITTLE_ENDIAN);
                        socketStream.read(sizeCommandBuffer.array()); // lecture de la taille de commande
                        int sizeCommand = checkSize(sizeCommandBuffer.getInt(), Integer.BYTES);
                        ByteBuffer commandBuffer = ByteBuffer.allocate(sizeCommand);
                        commandBuffer.order(ByteOrder.LITTLE_ENDIAN);
                        socketStream.read(commandBuffer.array());
                        commandBuffer.position(0);
                        commandReceive = new Command(commandBuffer.getInt(), commandBuffer.slice());

                        // STARTOK echoes the received command bytes unchanged: type, length, ID,
                        // settings.
                        ByteBuffer bufferSTARTOK = ByteBuffer.allocate(2 * Integer.BYTES + sizeCommand);
                        bufferSTARTOK.order(ByteOrder.LITTLE_ENDIAN);
                        // On construit le paquet START_OK
                        bufferSTARTOK.putInt(EStreamCommand.STARTOK.getValue());
                        bufferSTARTOK.putInt(sizeCommand);
                        bufferSTARTOK.put(commandBuffer.array());

                        // On envoie le START_OK et on avertit l'application que le stream peut démarrer
                        lock.lock();
                        // The write and the hand-off share the lock, so a waiter sees the command
                        // only after STARTOK was sent, and no stream frame falls inside STARTOK.
                        try {
                            socketStream.write(bufferSTARTOK.array());
                            commandStart = commandReceive;
                            waitStartStreamSignal.signalAll();
                        } finally {
                            lock.unlock();
                        }
                    } else if (packetID.getInt(0) == EStreamCommand.END.getValue()) {

                        ByteBuffer sizeCommandBuffer = ByteBuffer.allocate(Integer.BYTES);
                        sizeCommandBuffer.order(ByteOrder.LITTLE_ENDIAN);
                        socketStream.read(sizeCommandBuffer.array());
                        int sizeCommand = checkSize(sizeCommandBuffer.getInt(), Integer.BYTES);
                        ByteBuffer commandBuffer = ByteBuffer.allocate(sizeCommand);
                        commandBuffer.order(ByteOrder.LITTLE_ENDIAN);
                        socketStream.read(commandBuffer.array());
                        commandReceive = new Command(commandBuffer.getInt(), commandBuffer.slice());
                        // Construction du paquet END_OK
                        ByteBuffer packetEND_OK = ByteBuffer.allocate(2 * Integer.BYTES + sizeCommand);
                        packetEND_OK.order(ByteOrder.LITTLE_ENDIAN);
                        packetEND_OK.putInt(EStreamCommand.ENDOK.getValue());
                        packetEND_OK.putInt(sizeCommand);
                        packetEND_OK.put(commandBuffer.array());

                        lock.lock();
                        try {
                            System.out.println("Envoi du paquet END_OK");
                            socketStream.write(packetEND_OK.array());
                            // As with START, an unconsumed END is replaced by the newest one.
                            commandEnd = commandReceive;
                            waitEndStreamSignal.signalAll();
                        } finally {
                            lock.unlock();
                        }

                    } else if (packetID.getInt(0) == EStreamCommand.CLOSE.getValue()) {
                        // Débloquage du sémaphore côté utilisateur avec mis a true de connectionClientLost
                        lock.lock();
                        // Waking both conditions lets waitStartStreamRequest and the
                        // waitEndStreamRequest variants throw LostClientConnectionException
                        // instead of blocking.
                        connectionClientLost = true;
                        waitStartStreamSignal.signalAll();
                        waitEndStreamSignal.signalAll();
                        lock.unlock();
                        System.out.println("Fermeture des sockets ");
                        close();
                    }

                } catch (IOException e) {
                    // Débloquage du sémaphore côté utilisateur avec mis a true de connectionLost
                    lock.lock();
                    // Any read or write failure is treated like CLOSE: waiters are released and
                    // every socket is closed, which ends the loop.
                    connectionClientLost = true;
                    waitStartStreamSignal.signalAll();
                    waitEndStreamSignal.signalAll();
                    lock.unlock();
                    System.out.println("SocketException levée fermeture des sockets");
                    close();
                }

            }
        }
    }

}
