/*
 * Drives the indoor/outdoor detector with single satellite snapshots and checks the environment it
 * reports after each one. Each snapshot votes on the mean signal of its satellites with non-zero
 * values. The reported environment changes only after a repeated vote, as the sequence below
 * traces.
 */
package es.zaltaren.sdk.location.indoor;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import es.zaltaren.sdk.location.SdkLocationFixture;
import es.zaltaren.sdk.location.indoor.IndoorOutdoorClassifier.Environment2;
import es.zaltaren.sdk.location.service.tracking.ModelParams;
import es.zaltaren.sdk.location.service.tracking.SatelliteInfo;
import es.zaltaren.sdk.location.service.tracking.SatelliteSnapshot;

@RunWith(RobolectricTestRunner.class)
public class IndoorOutdoorDetectorTest {

    @Rule
    public TemporaryFolder uploads = new TemporaryFolder();

    /**
     * Builds one snapshot with a satellite per argument, taking the signal from the argument and a
     * distinct i+1 value, with every other field fixed.
     */
    private static List<SatelliteSnapshot> snapshot(float... snr) {
        List<SatelliteInfo> satellites = new ArrayList<>();
        for (int i = 0; i < snr.length; i++) {
            satellites.add(new SatelliteInfo(0, snr[i], 0, 45, i + 1, true, true, true));
        }
        return Collections.singletonList(new SatelliteSnapshot(0, satellites));
    }

    @Test
    public void votesOnTheMeanOfMoreThanFourNonZeroSatellitesAndSwitchesAfterRepeatedVotes() throws Exception {
        // the detector reports each decision through the SDK's internal broadcaster
        SdkLocationFixture sdk = new SdkLocationFixture(new File("stubs/standin/sdk"), uploads.getRoot());
        IndoorOutdoorDetector detector = new IndoorOutdoorDetector();
        // 25 is the threshold the means are measured against: a mean of 30 votes outdoor, and a
        // mean of exactly 25 votes indoor.
        detector.setSettings(new ModelParams(25f, ModelParams.transitionMatrix, -1f));

        assertEquals(Environment2.OUTDOOR, detector.classify(snapshot(30, 30, 30, 30, 30)));
        // satellites without signal are left out of the mean
        assertEquals(Environment2.OUTDOOR, detector.classify(snapshot(30, 30, 30, 30, 30, 0, 0)));
        // a mean at the threshold votes indoor, but one vote does not switch
        assertEquals(Environment2.OUTDOOR, detector.classify(snapshot(25, 25, 25, 25, 25)));
        // four satellites are too few, which votes indoor
        assertEquals(Environment2.INDOOR, detector.classify(snapshot(40, 40, 40, 40)));
        sdk.close();
    }
}
