/*
 * Fills the sensor hub with Wi-Fi, beacon and motion samples, then builds two Set messages from
 * one factory to check what each carries. The first carries the hub's readings, the mac and
 * building id given to the factory, and the ground truth. The second shows that beacon and compass
 * data go out once while Wi-Fi is sent again.
 */
package es.zaltaren.sdk.location.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.wifi.ScanResult;

import es.zaltaren.sdk.location.fusion.SensorStateHub;
import es.zaltaren.sdk.location.fusion.sample.BeaconSample;
import es.zaltaren.sdk.location.fusion.sample.MotionSample;
import es.zaltaren.sdk.location.fusion.sample.WifiSample;
import es.zaltaren.sdk.model.location.groundtruth.GroundTruthEvent;
import es.zaltaren.sdk.v1.messages.Messages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageFactoryTest {

    private static ScanResult scan(String bssid, int level) {
        ScanResult result = new ScanResult();
        result.BSSID = bssid;
        result.level = level;
        return result;
    }

    @Test
    public void aSetCarriesTheHubReadingsAndTheGroundTruth() {
        // The factory is never handed the hub, so these checks rely on getInstance returning the
        // instance the factory reads.
        SensorStateHub hub = SensorStateHub.getInstance();
        List<ScanResult> scans = new ArrayList<>();
        scans.add(scan("01:23:45:67:89:ab", -67));
        // One distinct BSSID followed by 95 copies of another makes 96 scans, of which 90 reach
        // the message, so the limit counts the duplicates as separate readings.
        for (int i = 0; i < 95; i++) {
            scans.add(scan("00:00:00:00:00:01", -70));
        }
        hub.setWifi(new WifiSample(100L, scans));
        hub.setBeacons(new BeaconSample(200L, Arrays.asList(new Beacon.Builder()
                .setId1("f7826da6-4fa2-4e98-8024-bc5b71e0893e").setId2("12").setId3("345")
                .setRssi(-72).build())));
        // The expected pedometer and compass values match entries 0, 2 and 4 of this array: x 1.4,
        // yaw 0.5 and angle 90.
        MotionSample motion = new MotionSample(300L, new float[]{1.4f, 2.1f, 0.5f, 1f, 90f, 1f});
        motion.moving = true;
        hub.setMotion(motion);
        MessageFactory factory = new MessageFactory(42L);
        // buildingId is set directly on the field, and the constructor's 42L is expected as mac.
        factory.buildingId = 7L;

        Messages.ZaltarenMessage message = factory.set(new GroundTruthEvent(3f, 4f, 5L));

        assertEquals(Messages.ZaltarenMessage.SubmessageCase.SET, message.getSubmessageCase());
        assertEquals(42L, message.getMac());
        assertEquals(7L, message.getBuildingId());
        Messages.Set set = message.getSet();
        assertEquals(90, set.getWifi().getReadingsCount());
        assertEquals(0x0123456789abL, set.getWifi().getReadings(0).getMac());
        assertEquals(67, set.getWifi().getReadings(0).getRssi());
        assertEquals(120345L, set.getBle().getReadings(0).getMac());
        assertEquals(72, set.getBle().getReadings(0).getRssi());
        assertEquals(1.4f, set.getPedometer().getX(), 0f);
        assertEquals(0.5f, set.getPedometer().getYaw(), 0f);
        assertEquals(1f, set.getPedometer().getMotionProb(), 0f);
        assertEquals(90f, set.getCompass().getAngle(), 0f);
        // The ground truth's third argument, 5L, is expected as floorID.
        assertEquals(5L, message.getGt().getFloorID());

        // A second set with no ground truth and no new hub samples in between.
        Messages.ZaltarenMessage next = factory.set(null);
        assertFalse("a BLE batch goes out once", next.getSet().hasBle());
        assertFalse("and so does a compass reading", next.getSet().hasCompass());
        assertTrue("Wi-Fi goes out again", next.getSet().hasWifi());
        assertFalse(next.hasGt());
    }
}
