/*
 * Runs the main screen of a rescue app. The panic button sends the stored phone number and
 * location to a web service, texts a help message to chosen contacts, and shows the returned
 * reference with an option to cancel the request. Location is fetched at start and kept in
 * preferences with a timestamp, and a panic first refreshes it when it is five minutes old or
 * more. Replies arrive through ICommand callbacks, which re-enable the panic button and close the
 * progress dialog. At start, if no phone number flag is stored, an authentication screen opens and
 * initiate runs again when it returns.
 */
package com.pridenix.AA_Rescue.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.pridenix.AA_Rescue.Constants;
import com.pridenix.AA_Rescue.Pojo.ContactObject;
import com.pridenix.AA_Rescue.R;
import com.pridenix.AA_Rescue.WebService;
import com.pridenix.AA_Rescue.WebViewActivity;
import com.pridenix.android.mad.CheckGpsEnabled;
import com.pridenix.android.mad.DialogHelper;
import com.pridenix.android.mad.GpsLocation;
import com.pridenix.android.mad.ICommand;
import com.testflightapp.lib.TestFlight;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

public class RescueActivity extends BaseActivity {

	/**
	 * Last known coordinates, copied from preferences whenever locationReceived fires and read by
	 * PoiwebActivity to build its page URL; they stay null until that first fix.
	 */
	public static Float lastLongitude;
	public static Float lastLatitude;
	/**
	 * 1000 * 60 * 5 = 300,000 ms; a saved fix at least this old is replaced before a panic is
	 * sent.
	 */
	private static final long LOCATION_FRESHNESS = 1000 * 60 * 5; // 5 minutes
	/**
	 * Request code for the authentication screen, matched in onActivityResult.
	 */
	private static final int REQUEST_MSISDN = 1003;

	private View button;
	private Dialog _progress;
	private ProgressDialog dialog;
	/**
	 * Read from preferences in initiate; null when no number is stored.
	 */
	public static String msisdn;
	/**
	 * One static map shared by every instance, read and replaced through getHashmap and
	 * setHashmap.
	 */
	public static HashMap <String,String>map=new HashMap <String,String>();

	/**
	 * Callback for the start-up fetch: stores the fix, then reads it back into the static fields,
	 * so they hold the float-narrowed values rather than the doubles from Location.
	 */
	private ICommand<Void, Location> locationReceived = new ICommand<Void, Location>() {
		public Void execute(final Location params) throws Exception {
			saveLocation(params);
			RescueActivity.lastLatitude=(Float) getPreferenceValue(Constants.PREF_LATITUDE);
			RescueActivity.lastLongitude=(Float) getPreferenceValue(Constants.PREF_LONGITUDE);
			return null;
		}
	};

	/**
	 * Callback for the refresh before a panic: a null fix keeps the old stored location, and the
	 * panic is sent either way.
	 */
	private ICommand<Void, Location> locationReceivedForPanic = new ICommand<Void, Location>() {
		public Void execute(final Location params) throws Exception {
			if (params != null)
				saveLocation(params);

			panic();
			return null;
		}
	};

	private ICommand<Void, HashMap<String, String>> onCancelRequestComplete = new ICommand<Void, HashMap<String, String>>() {
		public Void execute(HashMap<String, String> params) throws Exception {

			// An error entry shows its text; otherwise the cancel_reference string is followed by
			// the returned reference number.
			if (params.containsKey(WebService.CANCEL_PANIC_ERROR)) {
				DialogHelper.showOkDialog(RescueActivity.this,
						getString(R.string.cancelled_title),
						params.get(WebService.CANCEL_PANIC_ERROR),
						getString(R.string.ok),
						getResources().getDrawable(R.drawable.button_selector), null);
			} else
				DialogHelper.showOkDialog(RescueActivity.this,
						getString(R.string.cancelled_title),
						getString(R.string.cancel_reference) + params.get(WebService.CANCEL_PANIC_REFERENCENUMBER),
						getString(R.string.ok),  getResources().getDrawable(R.drawable.button_selector), null);

			return null;
		}

	};

	private ICommand<Void, Void> cancelPanic = new ICommand<Void, Void>() {
		public Void execute(Void params) throws Exception {
			WebService web = new WebService();
			// Cancels the reference saved by the last successful panic; a missing phone number is
			// sent as "0".
			web.cancelPanic(RescueActivity.this,
					getString(R.string.cancel_panic_service_title),
					getString(R.string.cancel_panic_service_message),
					getPreferenceValue(Constants.PREF_LASTPANICREF).toString(),
					getPreferenceValue(Constants.PREF_PHONENUMBER) == null ?
							"0" : getPreferenceValue(Constants.PREF_PHONENUMBER).toString(), 
							onCancelRequestComplete);
			return null;
		}
	};

	private ICommand<Void, Void> cancelPanicMessage = new ICommand<Void, Void>() {
		public Void execute(Void params) throws Exception {
			// cancelPanic is passed as the Yes action and nothing as No; the panic button is
			// re-enabled right after the dialog is shown.
			DialogHelper.showOkCancelDialog(RescueActivity.this, getString(R.string.confirm_title), getString(R.string.confirm_cancel_panic), 
					getString(R.string.yes), getString(R.string.no),  getResources().getDrawable(R.drawable.dialog_button_selector), R.color.aa_yellow,
					cancelPanic, null);
			enableButton();

			return null;
		}
	};

	/**
	 * Re-enables the button and closes the progress dialog before any branch, so every outcome
	 * leaves the screen usable; an empty map shows the connection error with code 3006.
	 */
	private ICommand<Void, HashMap<String, String>> onPanicComplete = new ICommand<Void, HashMap<String, String>>() {
		@SuppressWarnings("deprecation")
		public Void execute(final HashMap<String, String> params) throws Exception {
			enableButton();

			if (_progress != null)
				_progress.dismiss();

			if (params.size() == 0) {
				showConnectionError("3006");
			} else {
				// Stored before the checks below, so cancelPanic later uses this reference
				// whichever branch follows.
				setPreferenceValue(Constants.PREF_LASTPANICREF, params.get(WebService.PANIC_REFERENCENUMBER));
				String msg = "";
				// A value containing "anytype" is treated as absent. MessageOptional is used only
				// when it is real. A reference containing "anytype" shows a connection error
				// instead, with or without a message, with the button already re-enabled above.
				if (params.containsKey(WebService.PANIC_MESSAGE) && !params.get(WebService.PANIC_MESSAGE).toLowerCase().contains("anytype")) {
					msg = params.get(WebService.PANIC_MESSAGE) + " " + params.get(WebService.PANIC_REFERENCENUMBER);
				}
				if (params.get(WebService.PANIC_REFERENCENUMBER).toLowerCase().contains("anytype")) {
					DialogHelper.showOkDialog(RescueActivity.this, 
							getString(R.string.connection_error_title), 
							getString(R.string.connection_error_message),
							getString(R.string.ok), null, null);

					return null;
				}

				// Example: with no usable message and reference 1234, the text is
				// panic_response_message, a space, then 1234. OK only re-enables the button; the
				// second button leads to cancelPanicMessage.
				DialogHelper.showOkCancelDialog(RescueActivity.this, 
						getString(R.string.panic_response_title), 
						msg.length() == 0 ? 
								getString(R.string.panic_response_message) + " " + params.get(WebService.PANIC_REFERENCENUMBER)
								: msg,
								getString(R.string.ok),
								getString(R.string.cancel_rescue),
								getResources().getDrawable(R.drawable.dialog_button_selector),
								R.color.aa_yellow,
								new ICommand<Object, Void>() {
									public Object execute(Void params) throws Exception {
										enableButton();
										return null;
									}
								},
								cancelPanicMessage);
			}

			return null;
		}
	};

	/**
	 * Called when the panic request fails; the string it gets is shown as the error code.
	 */
	private ICommand<Void, String> onFailure = new ICommand<Void, String>() {
		public Void execute(String params) throws Exception {
			showConnectionError(params);
			return null;
		}
	};

	/**
	 * The click listener for the panic button, shows the progress dialog
	 * then sends a panic, refreshing the location first when it is stale.
	 */
	@SuppressWarnings("deprecation")
	private View.OnClickListener panicListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			showPanicDialog();
			// Disabled and restyled so a second tap cannot start another panic until enableButton
			// runs.
			v.setEnabled(false);

			v.setBackgroundDrawable(getResources().getDrawable(R.drawable.aa_rescue_button_selected_500));

			// Example: a fix saved 6 minutes ago gives 360,000 ms, which is at least 300,000, so a
			// new fix is fetched and panic runs from locationReceivedForPanic; a fix 2 minutes old
			// sends at once.
			if (Calendar.getInstance().getTimeInMillis() - ((Long) getPreferenceValue(Constants.PREF_LOCATIONDATE)) >= LOCATION_FRESHNESS) {
				GpsLocation location = new GpsLocation(RescueActivity.this, "", "", locationReceivedForPanic);
				location.execute();
			} else
				panic();

		}
	};
	
	private View.OnClickListener accidentListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			Intent intent = new Intent(RescueActivity.this,
					WebViewActivity.class);
			startActivity(intent);

		}
	};
	


	private View.OnClickListener settingsListener = new View.OnClickListener() {

		@Override

		public void onClick(View v) {

			Intent intent = new Intent(RescueActivity.this, SettingsActivity.class);

			startActivity(intent);

		}

	};

	private View.OnClickListener poiListener = new View.OnClickListener() {

		@Override

		public void onClick(View v) {

			Intent intent = new Intent(RescueActivity.this, PoiwebActivity.class);

			startActivity(intent);

		}

	};


	private View.OnClickListener flashListener = new View.OnClickListener() {

		@Override

		public void onClick(View v) {

			Intent intent = new Intent(RescueActivity.this, FlashlightActivity.class);

			startActivity(intent);

		}

	};

	private View.OnClickListener findAAListener= new View.OnClickListener() {

		@Override

		public void onClick(View v) {

			Intent intent = new Intent(RescueActivity.this, PoiActivity.class);

			startActivity(intent);

		}

	};

	private View.OnClickListener takeapictureListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

		        Intent intent = new Intent(RescueActivity.this, MainActivity.class);
		        startActivity(intent);
	    }

	};

	private View.OnClickListener aboutListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			Intent intent = new Intent(
					RescueActivity.this,
					AboutActivity.class);
			startActivity(intent);
		}
	};

	@Override public void getInputViews() { }

	@Override
	public void setupButtonEvents() {
		// Only the panic button is kept, because enableButton restyles it later. Each group of ids
		// shares one listener so any of them opens the same screen; the accident ids open the same
		// screen as button1.
		button = super.resolveButton(R.id.ll_main_panicButton, panicListener);
		super.resolveButton(R.id.button1, takeapictureListener);
		super.resolveButton(R.id.accidentbtn, takeapictureListener);
		super.resolveButton(R.id.accidenttxt, takeapictureListener);
		super.resolveButton(R.id.rl_main_settingsButtons, settingsListener);
		super.resolveButton(R.id.rl_main_settingsbtn, settingsListener);
		super.resolveButton(R.id.rl_main_settingstxt, settingsListener);
		super.resolveButton(R.id.rl_main_poiButtons, poiListener);
		super.resolveButton(R.id.rl_main_poibtn, poiListener);
		super.resolveButton(R.id.rl_main_poitxt, poiListener);
		super.resolveButton(R.id.rl_main_flashButtons, flashListener);
		super.resolveButton(R.id.rl_main_flashbtn, flashListener);
		super.resolveButton(R.id.rl_main_flashtxt, flashListener);
		super.resolveButton(R.id.rl_main_findAAButton, findAAListener);
		super.resolveButton(R.id.about, aboutListener);
		super.resolveButton(R.id.aboutbtn, aboutListener);
		super.resolveButton(R.id.abouttxt, aboutListener);
	}

	/**
	 * Stores the coordinates narrowed to float together with the current time, which panicListener
	 * compares against LOCATION_FRESHNESS.
	 */
	private void saveLocation(Location params) {
		setPreferenceValue(Constants.PREF_LATITUDE, (float) params.getLatitude());
		setPreferenceValue(Constants.PREF_LONGITUDE, (float) params.getLongitude());
		setPreferenceValue(Constants.PREF_LOCATIONDATE, Calendar.getInstance().getTimeInMillis());
	}

	@SuppressWarnings("deprecation")
	private void enableButton() {
		button.setEnabled(true);
		button.setBackgroundDrawable(getResources().getDrawable(R.drawable.rescue_selector));
	}

	/**
	 * Closes any panic progress and shows the error; OK re-enables the panic button. Example: code
	 * 3006 appends " Error code: [3006]" to the message.
	 */
	private void showConnectionError(String errorCode) {
		if (_progress != null)
			_progress.dismiss();
		
		DialogHelper.showOkDialog(RescueActivity.this, 
				getString(R.string.connection_error_title), 
				getString(R.string.connection_error_message) + " Error code: [" + errorCode + "]",
				getString(R.string.ok), 
				getResources().getDrawable(R.drawable.dialog_button_selector), 
				new ICommand<Object, Void>() {
					public Object execute(Void params) throws Exception {
						enableButton();
						return null;
					}
				});
}
	
	@SuppressWarnings("deprecation")
	private void panic() {
		WebService web = new WebService();
		web.sendPanic(RescueActivity.this,
				getPreferenceValue(Constants.PREF_PHONENUMBER) == null ?
						"0" : getPreferenceValue(Constants.PREF_PHONENUMBER).toString(),
						getPreferenceValue(Constants.PREF_LATITUDE).toString(), getPreferenceValue(Constants.PREF_LONGITUDE).toString(),
						onPanicComplete, onFailure);

		Boolean sendLoc = (Boolean) getPreferenceValue(Constants.PREF_SENDLOCATION);
		Float latitude = (Float) getPreferenceValue(Constants.PREF_LATITUDE);
		Float longitude = (Float) getPreferenceValue(Constants.PREF_LONGITUDE);

		List<Address> addresses = null;
		if (sendLoc){
			Geocoder geoCoder = new Geocoder(this, Locale.getDefault());
			try {
				// Asks for one result only; on IOException addresses stays null and the message
				// has no street address.
				addresses = geoCoder.getFromLocation(
						latitude, 
						longitude, 1);
			} catch (IOException e) {
				e.printStackTrace();
			} 
		}

		ContentResolver cr = getContentResolver();
		Set<String> contacts = (Set<String>) getPreferenceValue(Constants.PREF_CONTACTLIST);
		ArrayList<String> numbers = new ArrayList<String>();
		ArrayList<ContactObject> invalid = new ArrayList<ContactObject>();
		// Each entry is a contact URI, optionally followed by a comma and a number that overrides
		// the contact's own; with "uri,number" only the text between the first and second comma is
		// used. Entries whose resolved number is empty are skipped.
		for (String s : contacts) {
			String uri = s;
			String number = "";
			if (uri.contains(",")) {
				uri = s.split(",")[0];
				number = s.split(",")[1];
			}

			ContactObject co = ContactObject.fromURI(Uri.parse(uri), cr);

			if (number.length() > 0)
				co.setNumber(number);

			if (co.getNumber().length() > 0)
				numbers.add(co.getNumber());
		}

		// Prep message
		String streetAddress = "";
		if (addresses != null && !addresses.isEmpty()) {
			Address a = addresses.get(0);
			// Joins the first three address lines with spaces and ends with ".". A line the
			// address lacks is left out.
			streetAddress = (streetAddress
					+ a.getAddressLine(   0) + " "
					+ Objects.toString(a.getAddressLine(   1), "") + " "
					+ Objects.toString(a.getAddressLine(   2), "")).trim() + ".";
		}

		// The order is panic text, then the street address with no separator, then, only when
		// location sharing is on, a space, the location prefix, a space and MAPLOCATION filled
		// with latitude and longitude.
		String message = String.format("%s%s%s", 
				getString(R.string.panic_message), 
				streetAddress,
				sendLoc ? " " + getString(R.string.panic_location_prefix) + " " + String.format(Constants.MAPLOCATION, latitude, longitude) : "");

		// Don't send if the user has turned it off or there are no contacts.
		if ((Boolean) getPreferenceValue(Constants.PREF_SENDSMS) && numbers.size() > 0) {
			sendSMS(numbers, message);
		}
	}

	/**
	 * checkGps true shows the GPS check first; the location fetch and the phone number check run
	 * in both cases. A null or empty hasNumber opens authentication for REQUEST_MSISDN.
	 */
	private void initiate(Boolean checkGps) {
		if(checkGps){
			CheckGpsEnabled.Check(this,
					true, getString(R.string.gps_enabled_title),
					getString(R.string.gps_enabled_message), getString(R.string.ok), 
					getResources().getDrawable(R.drawable.normal_button)
					);
		}
		GpsLocation location = new GpsLocation(this, "", "", locationReceived);
		location.execute();

		String hasNumber = (String)getPreferenceValue(Constants.PREF_HASPHONENUMBER);

		msisdn = (String)getPreferenceValue(Constants.PREF_PHONENUMBER);
		if (hasNumber == null || hasNumber.length() == 0) {	
			Intent intent = new Intent(this, AuthenticationActivity.class);
			startActivityForResult(intent, REQUEST_MSISDN);
		}
	}


	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Setup testflight
		TestFlight.takeOff(this.getApplication(), 
				"YOUR_TESTFLIGHT_APP_TOKEN");

		// Set the content
		setContentView(R.layout.main);

		// Initiate the rest of the code.
		getInputViews();
		setupButtonEvents();
		initiate(true);
		
		// Non-cancelable loading dialog kept up for a fixed 10 seconds, whether or not the
		// location fetch has finished.
		dialog = new ProgressDialog(this);
		dialog.setMessage("Loading Please Wait....");
		dialog.setCancelable(false);
		dialog.setInverseBackgroundForced(false);
		dialog.show();

		//dismiss the dialog after 10 seconds
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
		   public void run() {
		        // Runs once after the delay; onDestroy also dismisses the dialog if the screen
		        // closes sooner.
		        dialog.dismiss();
		   }
		}, 10 * 1000);//10 sec	
		}

	/**
	 * Closes the loading dialog with the screen, so it is not left on a closed window.
	 */
	@Override
	protected void onDestroy() {
		dialog.dismiss();
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if(requestCode==CheckGpsEnabled.CHECKGPSENABLED){
			initiate(false);
		}
		// REQUEST_MSISDN re-runs initiate(true) whatever the resultCode. CHECKGPSENABLED runs
		// initiate(false) and still reaches super, because it is not REQUEST_MSISDN.
		if (requestCode == REQUEST_MSISDN) {
			initiate(true);
		}else {
			super.onActivityResult(requestCode, resultCode, data);
		}

	}

	private void showPanicDialog() {
		// Kept in _progress so onPanicComplete and showConnectionError can close it.
		_progress = DialogHelper.showCustomProgressBar(RescueActivity.this,
				getString(R.string.panic_request_title), getString(R.string.panic_request_message));
		_progress.show();
	}
	


	public HashMap<String, String> getHashmap() {
		return map;
	}

	public void setHashmap(HashMap<String, String> map) {
		// Replaces the static map for every instance, not just this one.
		RescueActivity.map = map;
	}
}
