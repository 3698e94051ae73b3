/*
 * Checks the filtering of MapSearchAutoSuggestAdapterV2 over a list of MapArea objects. Filtering
 * runs asynchronously and publishes its results through the main looper, so the test idles the
 * looper before reading the count and the first row's view holder.
 */
package com.jalmerex.syronix.libraryproject.adapters;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.FrameLayout;

import com.jalmerex.syronix.libraryproject.R;
import com.syronix.models.MapArea;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MapSearchAutoSuggestAdapterV2Test {

	private static MapArea area(String name) {
		MapArea area = new MapArea();
		area.setName(name);
		return area;
	}

	@Test
	public void suggestsTheAreasWhoseNameHoldsTheTextInAnyCase() {
		ArrayList<MapArea> areas = new ArrayList<>();
		areas.add(area("My Location"));
		areas.add(area("Cafe Aroma"));
		areas.add(area("Book Nook"));
		areas.add(area("Tech Store"));
		MapSearchAutoSuggestAdapterV2 adapter = new MapSearchAutoSuggestAdapterV2(RuntimeEnvironment.getApplication(),
				R.layout.si_in_lb__search_list_item, areas, null, null);
		// Case-insensitive substring match: of the four names only "Book Nook" contains "oo".
		adapter.getFilter().filter("OO");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, adapter.getCount());
		MapSearchAutoSuggestAdapterV2.ViewHolder row = (MapSearchAutoSuggestAdapterV2.ViewHolder) adapter
				.getView(0, null, new FrameLayout(RuntimeEnvironment.getApplication())).getTag();
		assertEquals("Book Nook", row.viewData.getName());
		adapter.getFilter().filter("zz");
		shadowOf(Looper.getMainLooper()).idle();
		// Text that no name contains leaves no suggestions.
		assertEquals(0, adapter.getCount());
	}
}
