/*
 * Tests two rules by calling them directly, without sockets. The first is PhoneServer.Engine's
 * pose rule: INIT or ground truth sets the pose, and each SET moves it by the pedometer's change
 * since the previous SET. The second is ResponseHandler's HYBRID rule for switching between cloud
 * and phone. The set helper builds the SET message both tests send, for building 7 with pedometer
 * yaw 1.5 and optional ground truth.
 */
package es.zaltaren.sdk.v1.provider;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import es.zaltaren.sdk.v1.messages.Messages;
import es.zaltaren.sdk.v1.messages.Responses;
import es.zaltaren.sdk.v1.messages.Responses.Response.ResponseSubmessageCase;
import es.zaltaren.sdk.v1.proto.PositioningMode;
import es.zaltaren.sdk.v1.provider.cloud.ResponseHandler;
import es.zaltaren.sdk.v1.provider.inphone.PhoneServer;

/**
 * The rules the provider's servers rest on: the pose rule of the phone engine (and of the
 * positioning stand-in), and the HYBRID fallback rule.
 */
public class PositioningRulesTest {

    private static Messages.ZaltarenMessage set(float pedometerX, float pedometerY, Messages.GroundTruth gt) {
        Messages.ZaltarenMessage.Builder message = Messages.ZaltarenMessage.newBuilder().setBuildingId(7)
                .setSet(Messages.Set.newBuilder().setPedometer(
                        Messages.PedometerReading.newBuilder().setX(pedometerX).setY(pedometerY).setYaw(1.5f)));
        if (gt != null) {
            message.setGt(gt);
        }
        return message.build();
    }

    @Test
    public void engineStartsFromInitOrGroundTruthAndFollowsThePedometer() {
        // The engine runs in INPHONE mode and knows only floor "2", which decides what counts as
        // outside the building.
        PhoneServer.Engine engine = new PhoneServer.Engine(PositioningMode.INPHONE, Collections.singletonList("2"));

        // Before any INIT or ground truth a SET gets an empty response (UNKNOWN case), while a
        // PING gets no response at all, null.
        assertEquals(ResponseSubmessageCase.UNKNOWN, engine.answer(set(0, 0, null)).getResponseSubmessageCase());
        assertEquals(null, engine.answer(Messages.ZaltarenMessage.newBuilder().setPing(Messages.Ping.newBuilder()).build()));

        // INIT at (10,20) on floor 2 with radius 3; the answer names the engine's mode as
        // provider.
        Responses.Response init = engine.answer(Messages.ZaltarenMessage.newBuilder().setBuildingId(7)
                .setInit(Messages.InitPositioned.newBuilder().setX(10).setY(20).setFloor(2).setRadius(3)).build());
        assertEquals(PositioningMode.INPHONE, init.getProvider());
        assertEquals(10f, init.getPositioning().getPose().getX(), 0f);

        // the pose moves by the pedometer's change since the previous SET
        Responses.Positioning moved = engine.answer(set(1, 2, null)).getPositioning();
        // The pedometer baseline is the (0,0) of the first SET, sent before INIT, so (1,2) yields
        // (11,22). Yaw is the pedometer's 1.5, and the radius stays INIT's 3.
        assertEquals(11f, moved.getPose().getX(), 1e-6);
        assertEquals(22f, moved.getPose().getY(), 1e-6);
        assertEquals(1.5f, moved.getPose().getYaw(), 0f);
        assertEquals(2, moved.getLevel());
        assertEquals(7, moved.getBuilding());
        assertEquals(3f, moved.getRadius(), 0f);

        // ground truth replaces the pose; a floor the model doesn't have is outside the building
        Responses.Response gt = engine.answer(set(5, 5, Messages.GroundTruth.newBuilder().setX(1).setY(1).setFloorID(2).build()));
        // The pose is exactly the ground truth's 1 despite the pedometer's jump to (5,5). Floor 9
        // is not in the engine's list.
        assertEquals(1f, gt.getPositioning().getPose().getX(), 0f);
        Responses.Response outside = engine.answer(set(5, 5, Messages.GroundTruth.newBuilder().setX(1).setY(1).setFloorID(9).build()));
        assertEquals(ResponseSubmessageCase.OUTOFBUILDING, outside.getResponseSubmessageCase());

        Responses.Response reset = engine.answer(Messages.ZaltarenMessage.newBuilder().setReset(Messages.Reset.newBuilder()).build());
        // RESET's own answer is empty, the UNKNOWN case.
        assertEquals(ResponseSubmessageCase.UNKNOWN, reset.getResponseSubmessageCase());
    }

    @Test
    public void hybridFallsBackToThePhoneAfterUnansweredCloudMessagesAndReturnsOnAnAnswer() {
        final List<String> calls = new ArrayList<>();
        ResponseHandler handler = new ResponseHandler();
        handler.listener = new ResponseHandler.ResponseListener() {
            @Override public void fallbackToPhone() { calls.add("phone"); }
            @Override public void fallbackToCloud() { calls.add("cloud"); }
            @Override public void onMessage2(Messages.ZaltarenMessage message) { }
            @Override public void onResponse(Responses.Response response) { }
        };
        // The handler is set CONNECTED before any message is handled.
        handler.setConnectionState(ResponseHandler.ConnectionState.CONNECTED);
        Messages.ZaltarenMessage cloudSet = set(0, 0, null).toBuilder().setProvider(PositioningMode.CLOUD).build();
        Messages.ZaltarenMessage phoneSet = set(0, 0, null).toBuilder().setProvider(PositioningMode.INPHONE).build();
        Messages.ZaltarenMessage cloudInit = Messages.ZaltarenMessage.newBuilder().setProvider(PositioningMode.CLOUD)
                .setInit(Messages.InitPositioned.newBuilder()).build();
        Responses.Response cloudAnswer = Responses.Response.newBuilder().setProvider(PositioningMode.CLOUD).build();
        Responses.Response phoneAnswer = Responses.Response.newBuilder().setProvider(PositioningMode.INPHONE).build();

        // This sequence must not trigger any fallback: two cloud SETs before a CLOUD answer, then
        // one cloud SET, a phone SET, a cloud INIT and another cloud SET.
        handler.handleMessage(cloudSet);
        handler.handleMessage(cloudSet);
        handler.handleResponse(cloudAnswer);
        handler.handleMessage(cloudSet);
        handler.handleMessage(phoneSet);
        handler.handleMessage(cloudInit);
        handler.handleMessage(cloudSet);
        assertEquals(Collections.emptyList(), calls);

        // After two more cloud SETs and an answer from the phone, fallbackToPhone has been called
        // exactly once.
        handler.handleMessage(cloudSet);
        handler.handleMessage(cloudSet);
        handler.handleResponse(phoneAnswer);
        assertEquals(Collections.singletonList("phone"), calls);

        // Two CLOUD answers after the fallback produce a single fallbackToCloud call, not two.
        handler.handleResponse(cloudAnswer);
        handler.handleResponse(cloudAnswer);
        assertEquals(java.util.Arrays.asList("phone", "cloud"), calls);
    }
}
