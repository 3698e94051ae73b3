/*
 * Logs four messages through a recording session kept offline, then reads the session's files
 * back. Requests and statuses go to one delimited file and responses to another, told apart by the
 * "_loc.proto.sim" suffix. Each file is parsed until end of stream, which checks both content and
 * count.
 */
package es.zaltaren.sdk.location.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.internal.logging.RecordingSession;
import es.zaltaren.sdk.location.LocationRequest;
import es.zaltaren.sdk.location.messaging.MessageFactory;
import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.location.Angle;
import es.zaltaren.sdk.model.location.Coordinate;
import es.zaltaren.sdk.model.location.Dimensions;
import es.zaltaren.sdk.utils.support.FileUtils;
import es.zaltaren.sdk.v1.messages.Messages;
import es.zaltaren.sdk.v1.messages.Responses;
import es.zaltaren.sdk.v1.proto.PositioningMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionLogMessagesTest {

    @Test
    public void theMessagesAreLoggedDelimitedAndReadBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ZaltarenSdk.init(context);
        // offline: the session keeps its logs instead of uploading them
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        // The building is identified as "7", which the status message is expected to carry as
        // building id 7L.
        Building building = new Building.Builder().center(new Coordinate(40.0, -3.0))
                .dimensions(new Dimensions(100, 50)).rotation(Angle.EMPTY).identifier("7").build();
        RecordingSession session = new RecordingSession(context, "2");
        session.start(System.currentTimeMillis());

        // A Set with no ground truth; on read-back only its presence is checked.
        session.log(new MessageFactory(ZaltarenSdk.getDeviceID()).set(null));
        session.log(ZaltarenMessageBuilder.buildStatusMessage(building, true));
        session.log(Messages.ZaltarenMessage.newBuilder().setLocationRequest(LocationRequestMapper.toMessage(
                new LocationRequest.Builder().buildingIdentifier("7").build(), "PIXEL", "app")).build());
        // This is a Response, not a ZaltarenMessage, so it is expected only in the responses file.
        session.log(Responses.Response.newBuilder().setProvider(PositioningMode.CLOUD)
                .setPositioning(Responses.Positioning.newBuilder().setLevel(2)).build());

        File messages = null;
        File responses = null;
        // Any file without the responses suffix is taken as the messages file, so the check
        // assumes the directory holds just these two files.
        for (File file : FileUtils.getAppDataDir(context, "logs/tmp").listFiles()) {
            if (file.getName().endsWith("_loc.proto.sim")) {
                responses = file;
            } else {
                messages = file;
            }
        }
        try (InputStream in = new FileInputStream(messages)) {
            assertTrue(Messages.ZaltarenMessage.parseDelimitedFrom(in).hasSet());
            Messages.ZaltarenMessage status = Messages.ZaltarenMessage.parseDelimitedFrom(in);
            // The status built with battery saver true reads back as enabled, with the building id
            // and the device ID as mac.
            assertTrue(status.getBatterySaver().getEnabled());
            assertEquals(7L, status.getBuildingId());
            assertEquals(ZaltarenSdk.getDeviceID(), status.getMac());
            assertEquals("7", Messages.ZaltarenMessage.parseDelimitedFrom(in).getLocationRequest().getBuildingIdentifier());
            // A fourth read gives null, so the file holds exactly the three ZaltarenMessages
            // logged, in order.
            assertNull(Messages.ZaltarenMessage.parseDelimitedFrom(in));
        }
        try (InputStream in = new FileInputStream(responses)) {
            assertEquals(2L, Responses.Response.parseDelimitedFrom(in).getPositioning().getLevel());
            // The responses file holds exactly one response.
            assertNull(Responses.Response.parseDelimitedFrom(in));
        }
        session.stop();
    }
}
