/*
 * Checks static helpers of CommonMethods against the Robolectric application context. A VenueInfo
 * is stored and read back in preferences. The voice-navigation setting is toggled. Distance is
 * converted to feet and to walking minutes. The view helpers accept null views. A floor is found
 * by its plan id.
 */
package com.jalmerex.syronix.libraryproject.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.maps.model.LatLng;
import com.syronix.models.FloorInfo;
import com.syronix.models.MapArea;
import com.syronix.models.VenueInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CommonMethodsTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private static FloorInfo floor(int number, String planId) {
		FloorInfo floor = new FloorInfo();
		floor.setFloorNumber(number);
		floor.setFloorPlanId(planId);
		return floor;
	}

	@Test
	public void theVenueSavedForTheSearchScreenComesBackWithoutItsExtras() {
		// Before anything is saved, reading the key as a class object gives null.
		assertNull("nothing saved yet", CommonMethods.getPreferences(context, "venueToTest", 3));
		VenueInfo venue = new VenueInfo();
		venue.setVenueID(1001);
		venue.setCenter(new LatLng(40.4, -3.7));
		venue.setFloors(new ArrayList<>(Arrays.asList(floor(0, "plan-0"))));
		MapArea area = new MapArea();
		area.setName("Cafe Aroma");
		venue.setMapAreas(new ArrayList<>(Arrays.asList(area)));
		Bundle extras = new Bundle();
		extras.putString("mapname", "Sample Plaza");
		venue.setExtras(extras);
		CommonMethods.saveClassObjectPreferences(context, "venueToTest", venue);

		// Read with 3 the saved venue comes back with its id, centre, floors and areas, but its
		// extras Bundle is not restored.
		VenueInfo saved = (VenueInfo) CommonMethods.getPreferences(context, "venueToTest", 3);
		assertEquals(1001, saved.getVenueID());
		assertEquals(new LatLng(40.4, -3.7), saved.getCenter());
		assertEquals("plan-0", saved.getFloors().get(0).getFloorPlanId());
		assertEquals("Cafe Aroma", saved.getMapAreas().get(0).getName());
		assertNull(saved.getExtras());
		// The same key read with 0 gives null.
		assertNull("only class objects are kept", CommonMethods.getPreferences(context, "venueToTest", 0));
	}

	@Test
	public void voiceNavigationIsOnUntilTurnedOff() {
		// With nothing stored, the setting reads true.
		assertTrue(CommonMethods.getEnableVoiceNavigation(context));
		CommonMethods.setEnableVoiceNavigation(false, context);
		assertFalse(CommonMethods.getEnableVoiceNavigation(context));
		CommonMethods.setEnableVoiceNavigation(true, context);
		assertTrue(CommonMethods.getEnableVoiceNavigation(context));
	}

	@Test
	public void walkingTimeIsInWholeMinutesRoundedUp() {
		// 10 m is about 32.8 ft, which is expected to come back as 33.
		assertEquals(33, CommonMethods.meterToFeet(10));
		assertEquals(0, CommonMethods.timeToWalk(0));
		// The step falls between 270 and 271: 270 gives 1 minute and one more gives 2, while 0
		// gives 0.
		assertEquals(1, CommonMethods.timeToWalk(270));
		assertEquals(2, CommonMethods.timeToWalk(271));
	}

	@Test
	public void viewHelpersIgnoreAViewThatIsNotBound() {
		// Each helper must return without throwing when given a null view.
		CommonMethods.showCircularRevealAnimation(null);
		CommonMethods.hideCircularRevealAnimation(null);
		CommonMethods.showView(null, 0, context);
		CommonMethods.hideView(null, 0, context);
	}

	@Test
	public void aFloorPlanIdGivesItsFloorWhateverItsCase() {
		ArrayList<FloorInfo> floors = new ArrayList<>(Arrays.asList(floor(0, "plaza-fp-0"), floor(1, "plaza-fp-1")));
		// The plan id matches whatever its letter case, so "PLAZA-FP-1" finds floor 1.
		assertEquals(1, CommonMethods.getFloorNumberFromFlooplanId(floors, "PLAZA-FP-1"));
		// An id that matches no floor gives -99.
		assertEquals(-99, CommonMethods.getFloorNumberFromFlooplanId(floors, "elsewhere"));
	}
}
