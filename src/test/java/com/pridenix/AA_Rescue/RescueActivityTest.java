/*
 * Tests the main screen. At launch it first starts authentication for a result, then stores the
 * first location fix in its preferences and in a static field. Its about button opens
 * AboutActivity, which shows the rescue_service text.
 */
package com.pridenix.AA_Rescue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.pridenix.AA_Rescue.activities.AboutActivity;
import com.pridenix.AA_Rescue.activities.AuthenticationActivity;
import com.pridenix.AA_Rescue.activities.RescueActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class RescueActivityTest {

	@Test
	public void startAsksForThePhoneNumberAndSavesTheFix() throws Exception {
		RescueActivity main = TestSupport.launchMain(-33.92, 18.42);

		// The first activity started for a result must be AuthenticationActivity, with request
		// code 1003.
		ShadowActivity.IntentForResult auth = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(AuthenticationActivity.class.getName(), auth.intent.getComponent().getClassName());
		assertEquals(1003, auth.requestCode);

		// The coordinates are stored as Float, so they are compared as floats within 1e-4 rather
		// than as the doubles that were passed in.
		assertEquals(-33.92f, (Float) main.getPreferenceValue("LOCATION LATITUDE"), 1e-4);
		assertEquals(18.42f, (Float) main.getPreferenceValue("LOCATION LONGITUDE"), 1e-4);
		// The fix's date is stored as a Long in milliseconds and must be less than 60 seconds old.
		assertTrue(System.currentTimeMillis() - (Long) main.getPreferenceValue("LOCATION DATE") < 60000);
		// Besides the preferences, the static lastLongitude also holds the newest fix.
		assertEquals(18.42f, RescueActivity.lastLongitude, 1e-4);
	}

	@Test
	public void aboutButtonOpensTheAboutText() throws Exception {
		Intent about = TestSupport.openFromMain(R.id.aboutbtn);
		assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());

		AboutActivity screen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
		assertEquals(screen.getString(R.string.rescue_service), ((TextView) screen.findViewById(R.id.aboutView)).getText().toString());
	}
}
