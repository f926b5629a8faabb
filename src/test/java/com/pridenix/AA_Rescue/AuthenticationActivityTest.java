/*
 * Robolectric tests of phone-number validation. The first test goes through the main screen. It
 * checks that an accepted number is stored, that the screen closes with RESULT_OK, and that the
 * main screen does not ask again. The second test checks the three refusals: an empty number,
 * unticked terms, and a number the service does not know.
 */
package com.pridenix.AA_Rescue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;

import com.pridenix.AA_Rescue.activities.AuthenticationActivity;
import com.pridenix.AA_Rescue.activities.RescueActivity;

import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AuthenticationActivityTest {
	@Rule
	public final TestSupport.Stub stub = new TestSupport.Stub();


	/**
	 * Sets the number and the terms box, then taps validate, which goes through the same checks as
	 * a member's tap.
	 */
	private void validate(Activity auth, String number, boolean agree) {
		((EditText) auth.findViewById(R.id.auth_txt_msisdn)).setText(number);
		((CheckBox) auth.findViewById(R.id.auth_cbx_agree_terms)).setChecked(agree);
		auth.findViewById(R.id.auth_cmd_validate).performClick();
	}

	@Test
	public void registeredNumberIsStoredAndNotAskedAgain() throws Exception {
		// With no stored number, the main screen starts authentication for a result, and the test
		// takes that request.
		final RescueActivity main = TestSupport.launchMain(-33.92, 18.42);
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		final AuthenticationActivity auth = Robolectric.buildActivity(AuthenticationActivity.class, request.intent).setup().get();

		validate(auth, "0821234567", true);
		// The service answers asynchronously, so the test polls until onValidated has called
		// finish().
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return auth.isFinishing();
			}
		});
		assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
		assertEquals("0821234567", main.getPreferenceValue("PHONE NUMBER"));

		// The first fix's date is read so a later fix can be told apart. The short sleep lets the
		// next fix's date differ from the first one's.
		final long firstFix = (Long) main.getPreferenceValue("LOCATION DATE");
		Thread.sleep(5);
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
		// A fix is simulated on each poll until the stored date changes, which shows the main
		// screen carried on after the result.
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				TestSupport.simulateFix(-33.92, 18.42);
				return (Long) main.getPreferenceValue("LOCATION DATE") != firstFix;
			}
		});
		// No second request for authentication was started.
		assertNull(shadowOf(main).getNextStartedActivityForResult());
	}

	@Test
	public void emptyNumberUntickedTermsAndUnknownNumberAreRefused() throws Exception {
		AuthenticationActivity auth = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();

		// The empty-number and unticked-terms dialogs appear right away, without a service call,
		// so no wait is needed.
		validate(auth, "", true);
		assertEquals(auth.getString(R.string.invalid_msisdn_title), TestSupport.dialogText(R.id.dialog_title));

		validate(auth, "0821234567", false);
		assertEquals(auth.getString(R.string.agree_negative_title), TestSupport.dialogText(R.id.dialog_title));

		// This number reaches the service, so the refusal dialog is waited for.
		validate(auth, "0800000000", true);
		TestSupport.waitFor(TestSupport.dialogShows(R.id.dialog_title, auth.getString(R.string.auth_fail_title)));
		assertTrue(TestSupport.dialogText(R.id.dialog_message).contains("not linked"));
		// The key has no default in BaseActivity, so it still reads null because nothing was
		// stored.
		assertNull(auth.getPreferenceValue("HAS PHONE NUMBER"));
	}
}
