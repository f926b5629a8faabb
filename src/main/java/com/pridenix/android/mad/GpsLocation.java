/*
 * Gets one device location in the background and passes it to an ICommand. onPreExecute registers
 * this object with the GPS, network and passive providers, and their callbacks store each fix in
 * _location. doInBackground polls that field until a fix better than 50 metres arrives or the time
 * window ends. onPostExecute unregisters the listener and hands the fix, or null, to the command,
 * showing an error dialog when an Activity was given.
 */
package com.pridenix.android.mad;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.pridenix.AA_Rescue.R;

import java.util.Calendar;

public class GpsLocation extends AsyncTask<Void, Void, Location> implements LocationListener {
	private final static String TAG = "GpsLocation";

	private Activity _activity;
	private LocationManager _locationManager;
	/**
	 * Written by listener callbacks on the thread that registered them and read by the background
	 * loop; volatile makes each new fix visible there. The latest update from any provider
	 * replaces the previous one.
	 */
	private volatile Location _location;

	private ProgressDialog _progress;

	private String _progressTitle;
	private String _progressMessage;

	private ICommand<?, Location> _command;
	/**
	 * A fix must be more accurate than this, in metres, to end the wait early: 30 ends it, 50 does
	 * not.
	 */
	private final static float MINIMUM_METERS = 50;

	/**
	 * A Calendar field constant that sets the wait together with _timeDuration: the defaults give
	 * ten seconds, and Calendar.MINUTE with 2 gives two minutes.
	 */
	private int _timeFrame;
	private int _timeDuration;

	private Context _context;

	public void setTitle(String title) {
		_progressTitle = title;
	}

	public void setMessage(String message) {
		_progressMessage = message;
	}

	public GpsLocation(Activity activity, String title, String message,
			ICommand<?, Location> command) {
		_activity = activity;
		_command = command;
		_timeFrame = Calendar.SECOND;
		_timeDuration = 10;

		_progressTitle = title;
		_progressMessage = message;

		_locationManager = (LocationManager) _activity
				.getSystemService(Context.LOCATION_SERVICE);
	}

	public GpsLocation(Activity activity, String title, String message,
			ICommand<?, Location> command, int timeFrame, int timeDuration) {
		_activity = activity;
		_command = command;
		_timeFrame = timeFrame;
		_timeDuration = timeDuration;

		_progressTitle = title;
		_progressMessage = message;

		_locationManager = (LocationManager) _activity
				.getSystemService(Context.LOCATION_SERVICE);
	}
	
	/**
	 * Leaves _activity null, so no failure dialog is ever shown for a task built this way.
	 */
	public GpsLocation(Context context, ICommand<?, Location> command) {
		_context = context;
		_command = command;
		_timeFrame = Calendar.SECOND;
		_timeDuration = 10;

		_locationManager = (LocationManager) _context
				.getSystemService(Context.LOCATION_SERVICE);
	}

	@Override
	protected void onPreExecute() {
		Criteria crit = new Criteria();
		crit.setAccuracy(Criteria.ACCURACY_FINE);

		_locationManager.getBestProvider(crit, false);
		try {
			_locationManager.removeUpdates(this);
		} catch (Exception ex) {
		}

		_locationManager.requestLocationUpdates(
				LocationManager.GPS_PROVIDER, 0, 0, this);
		
		_locationManager.requestLocationUpdates(
				LocationManager.NETWORK_PROVIDER, 0, 0, this);

		_locationManager.requestLocationUpdates(
				LocationManager.PASSIVE_PROVIDER, 0, 0, this);
	}

	@Override
	protected Location doInBackground(Void... params) {
		Calendar c = Calendar.getInstance();
		long now = c.getTimeInMillis();
		c.add(_timeFrame, _timeDuration);
		long end = c.getTimeInMillis();

		try {
			// If no fix arrives in time, the accuracy call below throws on the null field and the
			// catch returns null.
			while (_location == null && now <= end) {
				now = Calendar.getInstance().getTimeInMillis();
			}

			// Waits while accuracy is 0 (none reported) or at least 50 metres. At the deadline the
			// current fix is returned anyway, so one at 80 metres comes back marked VALID.
			while ((_location.getAccuracy() == 0 || _location.getAccuracy() >= MINIMUM_METERS)
					&& now <= end) {
				now = Calendar.getInstance().getTimeInMillis();
			}
		} catch (Exception ex) {
			return null;
		}

		Bundle b = new Bundle();

		if (_location.getAccuracy() == 0) {
			b.putBoolean("VALID", false);
		} else {
			b.putBoolean("VALID", true);
		}

		_location.setExtras(b);

		return _location;
	}

	@Override
	protected void onPostExecute(Location result) {
		_locationManager.removeUpdates(this);

		if (result == null) {
			if (_activity != null)
				DialogHelper.showOkDialog(_activity,
						_activity.getString(R.string.no_gps_error_title),
						_activity.getString(R.string.no_gps_error_message),
						_activity.getString(R.string.ok), null, null);

			// The command still receives null so the caller learns of the failure; its exceptions
			// are dropped.
			try {
				_command.execute(result);
			} catch (Exception ex) {
				
			}
		} else {
			try {
				_command.execute(result);
			} catch (Exception ex) {
				Log.e(TAG, "Error invoking command: " + ex.getMessage());
				if (_activity != null)
					DialogHelper.showOkDialog(_activity,
							_activity.getString(R.string.no_gps_error_title),
							_activity.getString(R.string.no_gps_error_message),
							_activity.getString(R.string.ok), null, null);
			}
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		Log.d(TAG, "Got location");
		_location = location;
	}

	@Override
	public void onProviderDisabled(String provider) {
		Log.d(TAG, "Provider disabled");
	}

	@Override
	public void onProviderEnabled(String provider) {
		Log.d(TAG, "Provider enabled");
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		Log.d(TAG, "Status changed [" + status + "]");
	}
}
