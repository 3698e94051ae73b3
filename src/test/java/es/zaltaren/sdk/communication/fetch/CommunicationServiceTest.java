/*
 * Calls the internal CommunicationService directly after signing in with the API key. A binary
 * upload must arrive byte for byte in the per-test uploads folder under files/<building>/<name>.
 * Building map info must name building "1", point its image URL at the model zip and carry the
 * expected timestamp.
 */
package es.zaltaren.sdk.communication.fetch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import es.zaltaren.sdk.SdkServerTest;
import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.internal.InternalComponents;
import es.zaltaren.sdk.model.location.building.MapInfo;
import es.zaltaren.sdk.utils.support.ParameterBag;

/** What the location and v1 parts ask of the communication service. */
public class CommunicationServiceTest extends SdkServerTest {

    private CommunicationService service;

    @Before
    public void signIn() {
        ZaltarenSdk.configuration().setApiKey(EMAIL, API_KEY);
        service = InternalComponents.getCommunicationClient();
    }

    @Test
    public void uploadedFilesReachTheServerWhole() throws Exception {
        // The bytes include 0 and 0xff, so any conversion through text would change the file and
        // fail the comparison.
        byte[] content = {0, 1, 2, (byte) 0xff, 'z'};
        File file = new File(context.getCacheDir(), "calibration-10.bin");
        Files.write(file.toPath(), content);

        Result<byte[]> upload = new Result<>();
        // uploadFiles returns true when it accepts the request, and the handler reports when the
        // upload is done.
        assertTrue(service.uploadFiles(1, Collections.singletonList(file), upload));
        upload.await();

        assertArrayEquals(content, Files.readAllBytes(
                new File(uploads.getRoot(), "files/1/calibration-10.bin").toPath()));
    }

    @Test
    public void buildingModelInfoComesWithTheBuilding() throws Exception {
        Result<MapInfo> info = new Result<>();
        service.fetchBuildingInfo("1", ParameterBag.EMPTY, info);
        MapInfo model = info.await();

        assertEquals("1", model.buildingId);
        assertTrue(model.imageUrl.getValue().endsWith("/files/models/1.zip"));
        // The timestamp may be off by up to one day, that is 24 × 3600 × 1000 = 86,400,000 ms.
        assertEquals(1505741978000L, model.getTimestamp().getTime(), 24 * 3600 * 1000L);
    }
}
