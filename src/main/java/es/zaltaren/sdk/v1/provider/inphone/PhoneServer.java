package es.zaltaren.sdk.v1.provider.inphone;

import es.zaltaren.sdk.communication.fetch.BuildingModelProvider;
import es.zaltaren.sdk.location.messaging.MessageFactory;
import es.zaltaren.sdk.model.location.building.MapInfo;
import es.zaltaren.sdk.utils.support.BuildingMapCache;
import es.zaltaren.sdk.v1.messages.Messages;
import es.zaltaren.sdk.v1.messages.Responses;
import es.zaltaren.sdk.v1.provider.cloud.ResponseHandler;
import es.zaltaren.sdk.v1.provider.common.ServerBase;
import es.zaltaren.sdk.v1.proto.PositioningMode;

import java.util.Collection;

/**
 * Positioning on the phone: the engine answers each message at once.
 */
public final class PhoneServer extends ServerBase {

    private final Engine engine;

    public PhoneServer(MapInfo mapInfo, MessageFactory factory, BuildingModelProvider modelProvider,
                       ResponseHandler.ResponseListener listener) {
        super(ServerDescriptor.PHONE, mapInfo, factory, listener);
        engine = new Engine(PositioningMode.INPHONE,
                new BuildingMapCache(mapInfo, modelProvider).readFloorIds());
    }

    @Override
    protected void send(Messages.ZaltarenMessage message) {
        Responses.Response response = engine.answer(message);
        if (response != null) {
            listener.onResponse(response);
        }
    }

    /**
     * The pose rule: a start pose comes from INIT or from ground truth, and each SET moves it by
     * the change of the pedometer's x and y since the previous SET and takes the pedometer's yaw.
     * The answer is UNKNOWN until there is a pose, OUTOFBUILDING when the pose's floor is not one
     * of the model's floors (any floor when the model names none), else POSITIONING.
     */
    public static final class Engine {

        private final PositioningMode mode;
        private final Collection<String> floorIds;
        private boolean positioned;
        private float x, y, yaw, radius;
        private long floor;
        private boolean yawConverged;
        private Messages.PedometerReading lastPedometer;

        public Engine(PositioningMode mode, Collection<String> floorIds) {
            this.mode = mode;
            this.floorIds = floorIds;
        }

        /**
         * @return the answer, or null for a message that gets none.
         */
        public synchronized Responses.Response answer(Messages.ZaltarenMessage message) {
            switch (message.getSubmessageCase()) {
                case INIT:
                    Messages.InitPositioned init = message.getInit();
                    place(init.getX(), init.getY(), init.getFloor());
                    yaw = init.getYaw();
                    yawConverged = init.getYawConf();
                    radius = init.getRadius();
                    break;
                case RESET:
                    positioned = false;
                    break;
                case SET:
                    Messages.PedometerReading pedometer = message.getSet().getPedometer();
                    if (message.hasGt()) {
                        place(message.getGt().getX(), message.getGt().getY(), message.getGt().getFloorID());
                    } else if (positioned && lastPedometer != null) {
                        x += pedometer.getX() - lastPedometer.getX();
                        y += pedometer.getY() - lastPedometer.getY();
                        yaw = pedometer.getYaw();
                    }
                    lastPedometer = pedometer;
                    break;
                default:
                    return null;
            }
            Responses.Response.Builder response = Responses.Response.newBuilder()
                    .setMac(message.getMac())
                    .setTimestamp(System.currentTimeMillis())
                    .setProvider(mode);
            if (!positioned) {
                response.setUnknown(Responses.Unknown.newBuilder());
            } else if (!floorIds.isEmpty() && !floorIds.contains(String.valueOf(floor))) {
                response.setOutofbuilding(Responses.OutOfBuilding.newBuilder());
            } else {
                response.setPositioning(Responses.Positioning.newBuilder()
                        .setBuilding(message.getBuildingId())
                        .setLevel(floor)
                        .setPose(Responses.Pose.newBuilder().setX(x).setY(y).setYaw(yaw))
                        .setRadius(radius)
                        .setConverged(true)
                        .setYawConverged(yawConverged));
            }
            return response.build();
        }

        private void place(float x, float y, long floor) {
            this.x = x;
            this.y = y;
            this.floor = floor;
            positioned = true;
        }
    }
}
