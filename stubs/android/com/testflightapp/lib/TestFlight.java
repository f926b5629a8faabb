// Stand-in for the TestFlight beta-testing SDK (stubs/, see README).
package com.testflightapp.lib;

import android.app.Application;

/**
 * Stand-in for the TestFlight beta-testing SDK, which no registry serves. The app only calls
 * takeOff at start; there is no beta-testing service here, so it does nothing and lets the app run.
 */
public class TestFlight {
	public static void takeOff(Application application, String appToken) {
	}
}
