package com.pridenix.AA_Rescue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.TextView;

import com.pridenix.AA_Rescue.activities.RescueActivity;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import servicestub.ServiceStub;

/** What the tests share: the service stand-in, the host's location fix and waiting on tasks. */
public class TestSupport {

	public static ServiceStub startStub() throws IOException {
		return new ServiceStub(Integer.getInteger("stub.port"), new File("stubs/server"));
	}

	/** The service stand-in, running for each test. */
	public static class Stub extends ExternalResource {
		public ServiceStub service;

		@Override
		protected void before() throws IOException {
			service = startStub();
		}

		@Override
		protected void after() {
			service.stop();
		}
	}

	/** Runs the main looper until the condition holds; background tasks run on real threads. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}

	/** The device's position, as the location service reports it to the app's listeners. */
	public static void simulateFix(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(10);
		location.setTime(System.currentTimeMillis());
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Launches the main screen as Android does and lets its first fix arrive. */
	public static RescueActivity launchMain(final double latitude, final double longitude) throws Exception {
		final ActivityController<RescueActivity> controller = Robolectric.buildActivity(RescueActivity.class).setup();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				simulateFix(latitude, longitude);
				return (Long) controller.get().getPreferenceValue("LOCATION DATE") != 0;
			}
		});
		return controller.get();
	}

	/** What the main screen starts when the user taps that view. */
	public static Intent openFromMain(int viewId) throws Exception {
		RescueActivity main = launchMain(-33.92, 18.42);
		shadowOf(main).clearNextStartedActivities();
		main.findViewById(viewId).performClick();
		return shadowOf(main).getNextStartedActivity();
	}

	/** Text of a view in the dialog shown last, or null. */
	public static String dialogText(int id) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView view = dialog == null ? null : (TextView) dialog.findViewById(id);
		return view == null ? null : view.getText().toString();
	}

	public static Callable<Boolean> dialogShows(final int titleId, final String title) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return title.equals(dialogText(titleId));
			}
		};
	}

	/** Stands in for the phone's contacts: contact id to its name, then its numbers. */
	public static class Contacts extends ContentProvider {
		public static final Map<String, String[]> PEOPLE = new HashMap<String, String[]>();

		public static void register() {
			PEOPLE.clear();
			Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			if (uri.getPath().startsWith("/data/phones")) {
				MatrixCursor phones = new MatrixCursor(new String[]{"contact_id", "data1"});
				String[] person = PEOPLE.get(args[0]);
				for (int i = 1; person != null && i < person.length; i++)
					phones.addRow(new Object[]{args[0], person[i]});
				return phones;
			}
			MatrixCursor contact = new MatrixCursor(new String[]{"_id", "display_name"});
			if (PEOPLE.containsKey(uri.getLastPathSegment()))
				contact.addRow(new Object[]{uri.getLastPathSegment(), PEOPLE.get(uri.getLastPathSegment())[0]});
			return contact;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
