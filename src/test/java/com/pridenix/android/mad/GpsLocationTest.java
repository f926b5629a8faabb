/*
 * Tests GpsLocation created with a context and a command. Once started, it passes the first fix to
 * the command, or passes null when no fix arrives. TestSupport.waitFor idles the main looper until
 * the command has run.
 */
package com.pridenix.android.mad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.location.Location;

import com.pridenix.AA_Rescue.TestSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GpsLocationTest {
	private final List<Location> fixes = new ArrayList<Location>();

	/**
	 * Every fix handed to the command is appended, so fixes.get(0) is the first one delivered.
	 */
	private final ICommand<Void, Location> command = new ICommand<Void, Location>() {
		public Void execute(Location fix) {
			fixes.add(fix);
			return null;
		}
	};

	private final Callable<Boolean> delivered = new Callable<Boolean>() {
		public Boolean call() {
			return !fixes.isEmpty();
		}
	};

	@Test
	public void contextFormWaitsForTheFixOrHandsOnNull() throws Exception {
		new GpsLocation(RuntimeEnvironment.getApplication(), command).execute();
		// The fix is reported only after execute, so the task must already be listening when it
		// arrives.
		TestSupport.simulateFix(-26.2, 28.04);
		TestSupport.waitFor(delivered);
		assertEquals(-26.2, fixes.get(0).getLatitude(), 1e-9);

		fixes.clear();
		new GpsLocation(RuntimeEnvironment.getApplication(), command).execute();
		// No fix is reported, so this wait ends only when the task gives up and hands on null;
		// waitFor fails after 20 seconds, so that must happen sooner.
		TestSupport.waitFor(delivered);
		assertNull(fixes.get(0));
	}
}
