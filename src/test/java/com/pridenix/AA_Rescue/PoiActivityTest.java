/*
 * Tests the service-point list as reached from the main screen's find button. The first test
 * checks the points of the default category, then those of category "2", and checks that tapping a
 * point opens its map link. The second test checks that a stopped service shows the
 * connection-error dialog with code [3002].
 */
package com.pridenix.AA_Rescue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pridenix.AA_Rescue.activities.PoiActivity;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PoiActivityTest {
	@Rule
	public final TestSupport.Stub stub = new TestSupport.Stub();
	private Intent poiIntent;

	@Before
	public void openFromTheMainScreen() throws Exception {
		// The intent is the one the main screen sends, so the list opens with that screen's saved
		// position.
		poiIntent = TestSupport.openFromMain(R.id.rl_main_findAAButton);
	}

	/**
	 * Results arrive asynchronously, so this polls until the list has exactly the given names in
	 * order. Each row's toString is the name, a line break, then the address, so each row is
	 * matched on the name followed by the line break.
	 */
	private void waitForList(final ListView list, final String... names) throws Exception {
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				if (list.getAdapter().getCount() != names.length)
					return false;
				for (int i = 0; i < names.length; i++)
					if (!list.getAdapter().getItem(i).toString().startsWith(names[i] + "\n"))
						return false;
				return true;
			}
		});
	}

	@Test
	public void listsNearbyPointsByCategory() throws Exception {
		PoiActivity poi = Robolectric.buildActivity(PoiActivity.class, poiIntent).setup().get();
		ListView list = (ListView) poi.findViewById(R.id.map);
		// These are the points for the first category button, which the screen requests when it
		// opens.
		waitForList(list, "City Towing", "Atlantic Tow-In");

		ViewGroup categories = (ViewGroup) poi.findViewById(R.id.poi_ll_categories);
		poi.findViewById(R.id.poi_cmd_categories).performClick();
		assertEquals(View.VISIBLE, categories.getVisibility());
		// The category is found by its tag, and the tap also hides the panel and starts a new
		// request.
		categories.findViewWithTag("2").performClick();
		waitForList(list, "Main Road Workshop", "Southern Motors");

		// The second row, Southern Motors, opens its coordinates in a map view.
		shadowOf(list).performItemClick(1);
		Intent map = shadowOf(poi).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		assertEquals("http://maps.google.com/maps?f=q&q=-33.9,18.629", map.getDataString());
	}

	@Test
	public void noServiceShowsTheConnectionError() throws Exception {
		stub.service.stop();
		PoiActivity poi = Robolectric.buildActivity(PoiActivity.class, poiIntent).setup().get();
		TestSupport.waitFor(TestSupport.dialogShows(R.id.dialog_title, poi.getString(R.string.connection_error_title)));
		assertTrue(TestSupport.dialogText(R.id.dialog_message).contains("[3002]"));
	}
}
