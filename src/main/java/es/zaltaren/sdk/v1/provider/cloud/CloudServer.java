/*
 * send, close and the reader's cleanup share the socket field under the instance lock, while one
 * daemon thread per connection hands each reply to the listener. The address is read from
 * InternalComponents only when a new socket opens. Any failure while connecting or writing drops
 * both the socket and that message, which is not resent.
 */
package es.zaltaren.sdk.v1.provider.cloud;

import es.zaltaren.sdk.internal.InternalComponents;
import es.zaltaren.sdk.location.messaging.MessageFactory;
import es.zaltaren.sdk.model.location.building.MapInfo;
import es.zaltaren.sdk.v1.messages.Messages;
import es.zaltaren.sdk.v1.messages.Responses;
import es.zaltaren.sdk.v1.provider.common.ServerBase;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Client of the remote positioning server: length-delimited ZaltarenMessages go out over TCP and
 * length-delimited Responses come back, read on a thread of their own. A lost connection is
 * opened again with the next message.
 */
public final class CloudServer extends ServerBase {

    private static final int CONNECT_TIMEOUT_MS = 1000;
    private Socket socket;

    public CloudServer(MapInfo mapInfo, MessageFactory factory, ResponseHandler.ResponseListener listener) {
        super(ServerDescriptor.CLOUD, mapInfo, factory, listener);
    }

    /**
     * Sets the positioning server's address, as "host:port".
     */
    public static void setAddress(String hostAndPort) {
        // Takes effect only at the next connect; an open socket keeps its old address.
        InternalComponents.setCachedName(hostAndPort);
    }

    @Override
    protected synchronized void send(Messages.ZaltarenMessage message) {
        try {
            if (socket == null) {
                socket = connect();
            }
            message.writeDelimitedTo(socket.getOutputStream());
        } catch (IOException | RuntimeException e) {
            // Catches RuntimeException as well, so a malformed address, such as one with no colon
            // or a bad port, only closes the socket instead of escaping send.
            close();
        }
    }

    @Override
    protected synchronized void close() {
        if (socket == null) {
            return;
        }
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
        // Clearing the field makes the next send open a fresh connection; closing the socket also
        // unblocks the reader, which ends its thread.
        socket = null;
    }

    private Socket connect() throws IOException {
        String address = InternalComponents.getCachedName();
        // lastIndexOf splits on the final colon, so "server:7000" gives host "server" and port
        // 7000; the 1000 ms timeout bounds the connect.
        int colon = address.lastIndexOf(':');
        final Socket connection = new Socket();
        connection.connect(new InetSocketAddress(address.substring(0, colon),
                Integer.parseInt(address.substring(colon + 1))), CONNECT_TIMEOUT_MS);
        Thread reader = new Thread("CloudServerReader") {
            @Override
            public void run() {
                try {
                    InputStream in = connection.getInputStream();
                    Responses.Response response;
                    // parseDelimitedFrom returns null at a clean end of stream, which ends the
                    // loop; listener calls run on this reader thread.
                    while ((response = Responses.Response.parseDelimitedFrom(in)) != null) {
                        listener.onResponse(response);
                    }
                } catch (IOException e) {
                    // the connection was closed
                }
                synchronized (CloudServer.this) {
                    // Closes only when this connection is still the current one, so a reader that
                    // ends late never closes a newer socket opened by send.
                    if (socket == connection) {
                        close();
                    }
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
        return connection;
    }
}
