/*
 * Tests the client and server over loopback through their providers: questions with replies,
 * streams over TCP and UDP, cancelling a pending accept, and failures after either side leaves.
 * Each test picks fresh free ports, starts the blocking server call on a background thread, then
 * acts as the client. inBackground can hold the test until that thread is actually blocked in a
 * given method, by reading its stack trace, so the next step is sure to meet a waiting peer.
 * Fields server and client hold the pair set up by connect.
 */
package fr.m2m.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Client et serveur sur loopback, reliés par les providers comme le ferait un programme
 */
public class RemoteTest {

    /**
     * Each is matched against "class.method" of stack frames: one means blocked in a ServerSocket
     * accept, the other in a Condition await.
     */
    private static final String IN_ACCEPT = "java.net.ServerSocket.accept";
    private static final String IN_AWAIT = "java.util.concurrent.locks.AbstractQueuedSynchronizer$ConditionObject.await";

    private final RemoteServerProvider serverProvider = new RemoteServerProvider();
    private final RemoteClientProvider clientProvider = new RemoteClientProvider();

    private int portConnexion;
    private IRemoteServer server;
    private IRemoteClient client;

    @Test(timeout = 10000)
    public void askAndAnswer() throws Exception {
        connect(false);
        Command command = command(7, "reglage");
        // After clear, put and flip the buffer holds only the word, e.g. "deux" gives position 0
        // and limit 4, so answer must use the remaining bytes, not all 16.
        ByteBuffer reply = ByteBuffer.allocate(16); // réutilisé, plus grand que les réponses

        for (String word : new String[] { "un", "deux" }) {
            FutureTask<Command> asked = inBackground(server::waitAskRequest, null);
            FutureTask<ByteBuffer> answer = inBackground(() -> client.ask(command), null);
            Command received = asked.get();
            assertEquals(7, received.getID());
            // Command equality compares both the ID and the settings bytes.
            assertEquals(command, received);
            reply.clear();
            server.answer(received, reply.put(bytes(word)).flip());
            assertEquals(word, text(answer.get()));
        }

        // Réponse pour une autre commande que celle demandée, puis la question suivante
        FutureTask<ByteBuffer> answer = inBackground(() -> client.ask(command), null);
        server.waitAskRequest();
        server.answer(command(8, "reglage"), bytes("autre"));
        // The reply carried ID 8 while the question had ID 7, and ask is expected to yield null;
        // the following question must still get its own reply.
        assertNull(answer.get());
        answer = inBackground(() -> client.ask(command), null);
        server.answer(server.waitAskRequest(), bytes("suite"));
        assertEquals("suite", text(answer.get()));
    }

    @Test(timeout = 10000)
    public void streamOverTcp() throws Exception {
        stream(false);
    }

    @Test(timeout = 10000)
    public void streamOverUdp() throws Exception {
        stream(true);
    }

    @Test(timeout = 10000)
    public void cancelWaitingAccept() throws Exception {
        int port = freePort();
        // Returns only once the first accept is blocked in ServerSocket.accept, so the second
        // accept on the same port is sure to find it taken and is expected to throw.
        FutureTask<IRemoteServer> waiting = inBackground(() -> serverProvider.accept(port, freePort(), freePort(), false), IN_ACCEPT);
        try {
            serverProvider.accept(port, freePort(), freePort(), false);
            fail("second accept on a waiting port");
        } catch (RuntimeException e) {
            // attendu
        }
        // The cancelled accept is expected to fail with an IOException, seen as the cause of the
        // ExecutionException from get.
        serverProvider.cancel(port);
        try {
            waiting.get();
            fail("cancelled accept returned");
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof IOException);
        }
    }

    @Test(timeout = 10000)
    public void lostClientUnblocksStreamWaits() throws Exception {
        connect(false);
        Command command = command(3, "");
        startStream(command, buffer -> {
        });

        FutureTask<Command> start = inBackground(server::waitStartStreamRequest, IN_AWAIT);
        FutureTask<Command> end = inBackground(server::waitEndStreamRequest, IN_AWAIT);
        // Both waits are already blocked in await, so disconnect must wake them; the two waits
        // started afterwards must fail as well.
        client.disconnect();
        // Attentes en cours, puis attentes commencées après la perte du client
        for (FutureTask<Command> wait : Arrays.asList(start, end, inBackground(server::waitStartStreamRequest, null),
                inBackground(server::waitEndStreamRequest, null))) {
            try {
                wait.get();
                fail("wait returned after the client left");
            } catch (ExecutionException e) {
                assertTrue(e.getCause() instanceof LostClientConnectionException);
            }
        }
    }

    @Test(timeout = 10000)
    public void lostServerFailsAsk() throws Exception {
        connect(false);
        // Once the server is closed, a question must fail with LostServerConnectionException
        // instead of blocking.
        server.close();
        try {
            client.ask(command(1, "x"));
            fail("ask returned after the server closed");
        } catch (LostServerConnectionException e) {
            // attendu
        }
    }

    /**
     * START / START_OK, plusieurs trames dans l'ordre, puis END / END_OK
     */
    private void stream(boolean useStreamUDP) throws Exception {
        connect(useStreamUDP);
        Command command = command(42, "camera");
        BlockingQueue<String> frames = new LinkedBlockingQueue<String>();
        // A one-element array lets the lambda record the thread that runs the receiver, which a
        // plain local could not.
        Thread[] receiverThread = new Thread[1];
        startStream(command, buffer -> {
            receiverThread[0] = Thread.currentThread();
            frames.add(text(buffer));
        });

        // The last frame is 13 characters times 6000, 78000 bytes, so over UDP it spans two
        // datagrams that read must reassemble.
        String[] sent = { "trame 1", "trame 2", "grande trame ".repeat(6000) }; // la dernière dépasse un datagramme UDP
        // 100000 bytes hold the 78000-byte frame.
        ByteBuffer frameBuffer = ByteBuffer.allocate(100000); // réutilisé, plus grand que les trames
        for (String frame : sent) {
            frameBuffer.clear();
            // The same buffer is refilled for each frame, so the test relies on stream having
            // taken the bytes before the next clear.
            server.stream(command, frameBuffer.put(bytes(frame)).flip());
        }
        for (String frame : sent) {
            // poll returns null after 5 s if a frame is missing, so the assertion fails instead of
            // hanging.
            assertEquals(frame, frames.poll(5, TimeUnit.SECONDS));
        }

        // END_OK reçu par le client avant que le serveur n'attende le END
        client.endStream(command);
        // The thread that ran the receiver is expected to end within 5 s of endStream.
        receiverThread[0].join(5000);
        assertFalse(receiverThread[0].isAlive());
        server.waitEndStreamRequest(command);
        client.disconnect();
        server.close();
    }

    /**
     * START_OK reçu par le client avant que le serveur n'attende le START
     */
    private void startStream(Command command, Receiver receiver) throws Exception {
        client.startStream(command, receiver);
        Command received = server.waitStartStreamRequest();
        assertEquals(command, received);
        // getSettings wraps the settings array, so array() exposes exactly the settings bytes for
        // comparison.
        assertArrayEquals(command.getSettings().array(), received.getSettings().array());
    }

    private void connect(boolean useStreamUDP) throws Exception {
        // Each port is released before returning, so accept can bind it afterwards.
        portConnexion = freePort();
        int portAsk = freePort();
        int portStream = freePort();
        // The lambda reads the portConnexion field; waiting for IN_ACCEPT ensures the client below
        // finds the connection port listening.
        FutureTask<IRemoteServer> accepted = inBackground(() -> serverProvider.accept(portConnexion, portAsk, portStream, useStreamUDP), IN_ACCEPT);
        client = clientProvider.connect(InetAddress.getLoopbackAddress(), portConnexion, useStreamUDP);
        // get rethrows any accept failure as an ExecutionException.
        server = accepted.get();
    }

    /**
     * Lance l'appel dans un thread et rend la main quand ce thread est entré dans la méthode donnée
     */
    private static <T> FutureTask<T> inBackground(Callable<T> call, String method) throws InterruptedException {
        FutureTask<T> task = new FutureTask<T>(call);
        Thread thread = new Thread(task);
        thread.start();
        // Stops polling once no method is given, the thread has ended, or one of its frames
        // matches; the task's result or exception is then read through get.
        while (method != null && thread.isAlive() && Arrays.stream(thread.getStackTrace())
                .noneMatch(frame -> method.equals(frame.getClassName() + "." + frame.getMethodName()))) {
            Thread.sleep(5);
        }
        return task;
    }

    private static int freePort() throws IOException {
        // Port 0 lets the system pick a free port, and try-with-resources closes the socket.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static Command command(int id, String settings) {
        return new Command(id, bytes(settings));
    }

    private static ByteBuffer bytes(String text) {
        return ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Consumes the remaining bytes, so a reply or frame buffer is decoded once.
     */
    private static String text(ByteBuffer buffer) {
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        return new String(data, StandardCharsets.UTF_8);
    }

}
