/*
 * Tests the panic button against the service. Before each test, the geocoder shadow returns one
 * fixed street address for any position. The contacts provider holds contact 5, and preferences
 * hold a registered number and one saved contact entry. That entry is a contact URI and a number
 * joined by a comma. The SMS goes to the number in that entry, 0839998888, rather than the
 * provider's 0831112222. The three tests cover a request that reaches the service and texts the
 * contact, a confirmed cancel, and the error dialogs that appear when the service is down or its
 * answer has no usable reference.
 */
package com.pridenix.AA_Rescue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Address;
import android.location.Geocoder;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.view.View;

import com.pridenix.AA_Rescue.activities.RescueActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PanicTest.StreetGeocoder.class)
public class PanicTest {
	@Rule
	public final TestSupport.Stub stub = new TestSupport.Stub();

	/** The device's geocoder: one street address for any position. */
	@Implements(Geocoder.class)
	public static class StreetGeocoder {
		/**
		 * The arguments are ignored, so the SMS text can be checked against a known address.
		 */
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			Address address = new Address(Locale.getDefault());
			address.setAddressLine(0, "12 Long Street");
			address.setAddressLine(1, "Cape Town");
			address.setAddressLine(2, "8001");
			return Collections.singletonList(address);
		}
	}

	@Before
	public void memberWithAContact() throws Exception {
		TestSupport.Contacts.register();
		TestSupport.Contacts.PEOPLE.put("5", new String[]{"Alice", "0831112222"});
		// Both keys are written as strings, the form the screens read them in, so the member
		// counts as registered and the app does not ask for authentication.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("PHONE NUMBER", "0821234567").putString("HAS PHONE NUMBER", "true")
				.putStringSet("CONTACT LIST", Collections.singleton("content://com.android.contacts/contacts/5,0839998888"))
				.commit();
	}

	/**
	 * The button is disabled at once and stays so until the answer arrives.
	 */
	private RescueActivity panic() throws Exception {
		RescueActivity main = TestSupport.launchMain(-33.92, 18.42);
		main.findViewById(R.id.ll_main_panicButton).performClick();
		assertFalse(main.findViewById(R.id.ll_main_panicButton).isEnabled());
		return main;
	}

	/**
	 * After the answer dialog appears, the reference it announced is read from the preference
	 * where the main screen stored it.
	 */
	private String waitForAnswer(RescueActivity main) throws Exception {
		TestSupport.waitFor(TestSupport.dialogShows(R.id.dialog_title, main.getString(R.string.panic_response_title)));
		return (String) main.getPreferenceValue("LAST PANIC REFERENCE");
	}

	@Test
	public void rescueRequestReachesTheServiceAndTextsTheContact() throws Exception {
		RescueActivity main = panic();
		String reference = waitForAnswer(main);

		// The service records the open panic under its reference, along with the member's number.
		assertEquals("0821234567", stub.service.openPanics.get(reference));
		assertTrue(TestSupport.dialogText(R.id.dialog_message).endsWith(" " + reference));
		assertTrue(main.findViewById(R.id.ll_main_panicButton).isEnabled());

		// The SMS is read from the default subscription's SmsManager, the same one
		// BaseActivity.sendSMS uses.
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getSmsManagerForSubscriptionId(SmsManager.getDefaultSmsSubscriptionId())).getLastSentTextMessageParams();
		assertEquals("0839998888", sms.getDestinationAddress());
		// The three address lines are joined with spaces and end with a full stop.
		assertTrue(sms.getText().contains("12 Long Street Cape Town 8001."));
		assertTrue(sms.getText().contains("http://maps.google.com/maps?f=q&q=-33.92,18.42"));
	}

	@Test
	public void cancelRescueCancelsThePanicAtTheService() throws Exception {
		RescueActivity main = panic();
		String reference = waitForAnswer(main);

		// The answer dialog's negative button asks for confirmation first, and the positive button
		// then confirms the cancel.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_negativebutton).performClick();
		assertEquals(main.getString(R.string.confirm_cancel_panic), TestSupport.dialogText(R.id.dialog_message));
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positivebutton).performClick();

		TestSupport.waitFor(TestSupport.dialogShows(R.id.dialog_title, main.getString(R.string.cancelled_title)));
		assertEquals(main.getString(R.string.cancel_reference) + reference, TestSupport.dialogText(R.id.dialog_message));
		// The service no longer holds the cancelled reference.
		assertFalse(stub.service.openPanics.containsKey(reference));
	}

	@Test
	public void serviceErrorsShowTheirCodesAndReenableTheButton() throws Exception {
		// With the service stopped, the test expects the message to carry code [3002].
		stub.service.stop();
		RescueActivity main = panic();
		TestSupport.waitFor(TestSupport.dialogShows(R.id.dialog_title, main.getString(R.string.connection_error_title)));
		assertTrue(TestSupport.dialogText(R.id.dialog_message).contains("[3002]"));
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positivebutton).performClick();
		View button = main.findViewById(R.id.ll_main_panicButton);
		assertTrue(button.isEnabled());

		// A service whose answer carries no reference, then one whose reference is empty.
		final String[] result = {"<SendPanicResult/>"};
		// The server binds to the port given in the stub.port system property, so the app's next
		// requests reach it.
		HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("stub.port")), 0);
		empty.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				byte[] reply = ("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
						+ "<SendPanicResponse>" + result[0] + "</SendPanicResponse></s:Body></s:Envelope>").getBytes("UTF-8");
				exchange.sendResponseHeaders(200, reply.length);
				exchange.getResponseBody().write(reply);
				exchange.close();
			}
		});
		empty.start();
		try {
			// An answer with no PanicReference element is expected to show code [3006].
			button.performClick();
			TestSupport.waitFor(TestSupport.dialogShows(R.id.dialog_message,
					main.getString(R.string.connection_error_message) + " Error code: [3006]"));
			ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positivebutton).performClick();

			// An empty reference is expected to give the plain connection-error text, and the
			// button is enabled again.
			result[0] = "<SendPanicResult><PanicReference/></SendPanicResult>";
			button.performClick();
			TestSupport.waitFor(TestSupport.dialogShows(R.id.dialog_message, main.getString(R.string.connection_error_message)));
			assertTrue(button.isEnabled());
		} finally {
			// A zero delay stops the server at once, freeing the port for later tests.
			empty.stop(0);
		}
	}
}
