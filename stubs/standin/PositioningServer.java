// Stand-in for the remote positioning server that es.zaltaren.sdk.v1.provider.cloud.CloudServer
// talks to: on loopback, length-delimited ZaltarenMessages in, length-delimited Responses out,
// the pose computed by the phone engine's rule (start pose from INIT or ground truth, moved by
// the pedometer readings). Point the SDK at it with CloudServer.setAddress("127.0.0.1:<port>").
package standin;

import es.zaltaren.sdk.v1.messages.Messages;
import es.zaltaren.sdk.v1.messages.Responses;
import es.zaltaren.sdk.v1.proto.PositioningMode;
import es.zaltaren.sdk.v1.provider.inphone.PhoneServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PositioningServer {

    public static final int DEFAULT_PORT = 8095;

    /** Every message received, in order. */
    public final List<Messages.ZaltarenMessage> received = new CopyOnWriteArrayList<>();
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private final ServerSocket serverSocket = new ServerSocket();

    private PositioningServer(int port) throws IOException {
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 10);
    }

    /** Starts the server on the given port (0: a free one). */
    public static PositioningServer start(int port) throws IOException {
        final PositioningServer server = new PositioningServer(port);
        Thread acceptor = new Thread("PositioningServer") {
            @Override
            public void run() {
                try {
                    while (true) {
                        server.serve(server.serverSocket.accept());
                    }
                } catch (IOException e) {
                    // closed
                }
            }
        };
        acceptor.setDaemon(true);
        acceptor.start();
        return server;
    }

    public String getAddress() {
        return "127.0.0.1:" + serverSocket.getLocalPort();
    }

    /** Stops listening and drops every connection. */
    public void close() throws IOException {
        serverSocket.close();
        for (Socket client : clients) {
            client.close();
        }
    }

    private void serve(final Socket client) {
        clients.add(client);
        Thread thread = new Thread("PositioningClient") {
            @Override
            public void run() {
                PhoneServer.Engine engine = new PhoneServer.Engine(PositioningMode.CLOUD,
                        Collections.<String>emptyList());
                try (Socket socket = client) {
                    InputStream in = socket.getInputStream();
                    OutputStream out = socket.getOutputStream();
                    Messages.ZaltarenMessage message;
                    while ((message = Messages.ZaltarenMessage.parseDelimitedFrom(in)) != null) {
                        received.add(message);
                        if (message.hasDisconnect()) {
                            return;
                        }
                        Responses.Response response = engine.answer(message);
                        if (response != null) {
                            response.writeDelimitedTo(out);
                        }
                    }
                } catch (IOException e) {
                    // the client went away
                }
                clients.remove(client);
            }
        };
        thread.setDaemon(true);
        thread.start();
    }
}
