package es.zaltaren.sdk.v1.provider.common;

import es.zaltaren.sdk.location.messaging.MessageFactory;
import es.zaltaren.sdk.model.location.Location;
import es.zaltaren.sdk.model.location.building.MapInfo;
import es.zaltaren.sdk.model.location.groundtruth.GroundTruthEvent;
import es.zaltaren.sdk.v1.messages.Messages;
import es.zaltaren.sdk.v1.provider.cloud.ResponseHandler;
import es.zaltaren.sdk.v1.proto.PositioningMode;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A positioning server: once started it sends a SET message with the latest sensor readings every
 * interval, carrying the pending ground-truth event if there is one. Every message goes to the
 * listener before it is sent, and the answers come back through the listener's onResponse.
 * A paused server keeps running but is no longer active; stop ends it.
 */
public abstract class ServerBase {

    public enum ServerDescriptor {
        CLOUD, PHONE
    }

    /**
     * Sent with the next SET message, then cleared.
     */
    public volatile GroundTruthEvent groundTruthEvent;

    private static final AtomicReferenceFieldUpdater<ServerBase, GroundTruthEvent> GROUND_TRUTH =
            AtomicReferenceFieldUpdater.newUpdater(ServerBase.class, GroundTruthEvent.class, "groundTruthEvent");

    protected final MapInfo mapInfo;
    protected final MessageFactory factory;
    protected final ResponseHandler.ResponseListener listener;
    private final ServerDescriptor descriptor;
    private Timer timer;
    private boolean active;

    protected ServerBase(ServerDescriptor descriptor, MapInfo mapInfo, MessageFactory factory,
                         ResponseHandler.ResponseListener listener) {
        this.descriptor = descriptor;
        this.mapInfo = mapInfo;
        this.factory = factory;
        this.listener = listener;
    }

    public final ServerDescriptor getDescriptor() {
        return descriptor;
    }

    /**
     * Starts the message loop, or makes a paused server active again.
     */
    public final synchronized void start(int intervalMs) {
        active = true;
        if (timer != null) {
            return;
        }
        timer = new Timer(descriptor.name() + "Server", true);
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                GroundTruthEvent event = GROUND_TRUTH.getAndSet(ServerBase.this, null);
                process(factory.set(event));
            }
        }, 0, intervalMs);
    }

    public final synchronized void pause() {
        active = false;
    }

    /**
     * Sends DISCONNECT; the listener is called outside the lock.
     */
    public final void stop() {
        synchronized (this) {
            active = false;
            if (timer == null) {
                return;
            }
            timer.cancel();
            timer = null;
        }
        process(factory.disconnect());
        close();
    }

    public final synchronized boolean isActive() {
        return active;
    }

    /**
     * Starts the server's positioning from the given location; null is ignored.
     */
    public final void setLastLocation(Location location) {
        if (location != null) {
            process(factory.init(location));
        }
    }

    private void process(Messages.ZaltarenMessage message) {
        message = message.toBuilder().setProvider(descriptor == ServerDescriptor.CLOUD
                ? PositioningMode.CLOUD : PositioningMode.INPHONE).build();
        listener.onMessage2(message);
        send(message);
    }

    /**
     * Hands the message to the positioning engine; its answer goes to listener.onResponse.
     */
    protected abstract void send(Messages.ZaltarenMessage message);

    protected void close() {
    }
}
