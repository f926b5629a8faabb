/*
 * Tests the screen that a tap on the main screen's POI view starts. The setup launches the main
 * screen with a fix and keeps the intent that the tap starts. One test checks that the WebView
 * loads a local asset page with that fix in its query, and that the page's JavaScript interface
 * either opens a link as a view intent or goes back to RescueActivity. The other test removes
 * every network before the screen is built and checks that the warning dialog's positive button
 * also leads back to RescueActivity.
 */
package com.pridenix.AA_Rescue;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;

import com.pridenix.AA_Rescue.activities.PoiwebActivity;
import com.pridenix.AA_Rescue.activities.RescueActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PoiwebActivityTest {
	private Intent pageIntent;

	@Before
	public void openFromTheMainScreen() throws Exception {
		// openFromMain launches RescueActivity with a fix of -33.92, 18.42, which is why the
		// loaded URL below carries lat=-33.92&long=18.42.
		pageIntent = TestSupport.openFromMain(R.id.rl_main_poitxt);
		assertEquals(PoiwebActivity.class.getName(), pageIntent.getComponent().getClassName());
	}

	@Test
	public void pageOpensAtTheSavedFixAndItsLinksLeaveThroughTheInterface() {
		PoiwebActivity page = Robolectric.buildActivity(PoiwebActivity.class, pageIntent).setup().get();
		// The test can find the WebView only under the id 100, so the activity must keep giving it
		// that id.
		WebView view = (WebView) page.findViewById(100);
		assertEquals("file:///android_asset/www/POIPage.html?lat=-33.92&long=18.42", shadowOf(view).getLastLoadedUrl());

		// The interface object is the one registered under the name "jsinterface", so calling its
		// methods here does what the page's script would do.
		PoiwebActivity.JavaScriptInterface js = (PoiwebActivity.JavaScriptInterface) shadowOf(view).getJavascriptInterface("jsinterface");
		js.getjsurl("http://maps.google.com/maps?f=q&q=-33.92,18.42");
		// getNextStartedActivity takes started intents off in order, so this reads the link's view
		// intent before the return to the main screen.
		Intent map = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		assertEquals("http://maps.google.com/maps?f=q&q=-33.92,18.42", map.getDataString());

		js.getAbtString();
		assertEquals(RescueActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void withoutNetworkTheWarningLeadsHome() {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both the wifi and mobile entries are cleared before buildActivity, so the activity's
		// setup sees no network; clearing them after setup would leave the dialog unshown.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		PoiwebActivity page = Robolectric.buildActivity(PoiwebActivity.class, pageIntent).setup().get();

		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the queued work from the click, so the start of
		// RescueActivity is recorded before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(RescueActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
	}
}
