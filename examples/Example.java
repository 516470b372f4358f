/*
 * Runs a server on a background thread and a client in the same process over loopback, both driven
 * by the same word list. The client sends one question per word and prints each reply. It then
 * starts a stream and waits for one frame per word before ending it. The server answers that many
 * questions, streams each word once, waits for the end of the stream and closes, while the client
 * retries its connection until the server listens.
 */
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

import fr.m2m.remote.Command;
import fr.m2m.remote.IRemoteClient;
import fr.m2m.remote.IRemoteServer;
import fr.m2m.remote.RemoteClientProvider;
import fr.m2m.remote.RemoteServerProvider;

/**
 * Exemple : un serveur et un client dans le même processus, sur loopback
 *
 * java -cp target/classes examples/Example.java <port de base> <tcp|udp> <mot>...
 *
 * Ports : connexion = port de base, question/réponse = +1, stream = +2
 */
public class Example {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        boolean useStreamUDP = args[1].equals("udp");
        String[] words = Arrays.copyOfRange(args, 2, args.length);

        // Wrapping serve in a FutureTask lets server.get() below wait for it and rethrow any
        // server failure as an ExecutionException.
        FutureTask<Void> server = new FutureTask<Void>(() -> {
            serve(port, useStreamUDP, words);
            return null;
        });
        new Thread(server).start();

        IRemoteClient client = connect(port, useStreamUDP);
        // Une question par mot
        for (int i = 0; i < words.length; i++) {
            ByteBuffer answer = client.ask(new Command(i, bytes(words[i])));
            System.out.println("ask " + words[i] + " -> " + text(answer));
        }

        Command command = new Command(100, ByteBuffer.allocate(0));
        // The count matches the server, which streams each word once, so await returns after the
        // last frame.
        CountDownLatch frames = new CountDownLatch(words.length);
        client.startStream(command, buffer -> {
            System.out.println("stream: " + text(buffer));
            frames.countDown();
        });
        frames.await();
        client.endStream(command);
        // Waits for serve to return, which happens once it has seen the end-of-stream request,
        // before the client disconnects.
        server.get();
        client.disconnect();
    }

    /**
     * Côté serveur : répond à chaque question par le mot en majuscules, puis renvoie chaque mot dans le stream
     */
    private static void serve(int port, boolean useStreamUDP, String[] words) throws Exception {
        IRemoteServer server = new RemoteServerProvider().accept(port, port + 1, port + 2, useStreamUDP);
        for (int i = 0; i < words.length; i++) {
            Command command = server.waitAskRequest();
            server.answer(command, bytes(text(command.getSettings()).toUpperCase()));
        }
        Command command = server.waitStartStreamRequest();
        for (String word : words) {
            server.stream(command, bytes(word));
        }
        server.waitEndStreamRequest(command);
        server.close();
    }

    private static IRemoteClient connect(int port, boolean useStreamUDP) throws InterruptedException {
        // Up to 100 attempts spaced by 50 ms, so about five seconds before the last failure is
        // rethrown.
        for (int attempt = 1;; attempt++) {
            try {
                return new RemoteClientProvider().connect(InetAddress.getLoopbackAddress(), port, useStreamUDP);
            } catch (RuntimeException e) {
                // Le serveur n'écoute pas encore
                if (attempt == 100) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }

    private static ByteBuffer bytes(String text) {
        return ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reads only the remaining bytes and advances the buffer position, so a given buffer can be
     * decoded once.
     */
    private static String text(ByteBuffer buffer) {
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        return new String(data, StandardCharsets.UTF_8);
    }

}
