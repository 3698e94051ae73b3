/*
 * Maps a fully set LocationRequest, plus a device name and package code, to its wire message and
 * checks where each setting lands: provider, building, indexed feature flags, interval entries,
 * device consumer and beacon filters. The feature and interval lists are read by position, so the
 * order in which the mapper adds entries is part of what is checked.
 */
package es.zaltaren.sdk.location.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import es.zaltaren.sdk.location.LocationRequest;
import es.zaltaren.sdk.model.location.BeaconFilter;
import es.zaltaren.sdk.v1.messages.Messages;
import es.zaltaren.sdk.v1.proto.PositioningMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationRequestMapperTest {

    @Test
    public void aRequestBecomesItsWireMessage() {
        LocationRequest request = new LocationRequest.Builder()
                .buildingIdentifier("12")
                .indoorProvider(LocationRequest.IndoorProvider.CLOUD)
                .useBle(false)
                .motionMode(LocationRequest.MotionMode.BY_CAR)
                .interval(2000)
                .addBeaconFilter(new BeaconFilter.Builder().uuid("f7826da6-4fa2-4e98-8024-bc5b71e0893e").build())
                .build();

        Messages.LocationRequest message = LocationRequestMapper.toMessage(request, "PIXEL", "com.example");

        assertEquals(PositioningMode.CLOUD, message.getProvider());
        assertEquals("12", message.getBuildingIdentifier());
        assertEquals(Messages.Feature.Features.BLE, message.getFeatures(0).getFeature());
        // BLE is the first feature entry, and useBle(false) makes it inactive; the second entry is
        // active although the request sets nothing for it.
        assertFalse(message.getFeatures(0).getActive());
        assertTrue(message.getFeatures(1).getActive());
        // Motion mode sits at index 4, and BY_CAR is carried as an active flag rather than as a
        // value.
        Messages.Feature motion = message.getFeatures(4);
        assertEquals(Messages.Feature.Features.MOTIONMODE, motion.getFeature());
        assertTrue("by car", motion.getActive());
        assertEquals(2000, message.getIntervals(0).getInterval());
        // The third interval entry is 5000 although the request sets 2000, so only the first entry
        // follows interval().
        assertEquals(5000, message.getIntervals(2).getInterval());
        assertEquals("PIXEL", message.getDeviceConsumer().getName());
        assertEquals("com.example", message.getDeviceConsumer().getCode());
        // The SDK version string is checked only by its prefix.
        assertTrue(message.getDeviceConsumer().getSdkVersion().startsWith("Android "));
        assertEquals("f7826da6-4fa2-4e98-8024-bc5b71e0893e", message.getBeaconFilters(0).getIdentifier());
    }
}
