package com.pridenix.AA_Rescue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.pridenix.AA_Rescue.activities.RescueActivity;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import servicestub.ServiceStub;

/** What the tests share: the service stand-in, the host's location fix and waiting on tasks. */
public class TestSupport {

	public static ServiceStub startStub() throws IOException {
		return new ServiceStub(Integer.getInteger("stub.port"), new File("stubs/server"));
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
}
