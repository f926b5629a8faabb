package com.pridenix.AA_Rescue.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.view.View;

import com.pridenix.AA_Rescue.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Base of the app's screens: views are bound in getInputViews and click listeners set in
 * setupButtonEvents. Preferences are kept in the app's default SharedPreferences, each value as
 * its own type.
 */
public abstract class BaseActivity extends Activity {

	/**
	 * What the keys that callers cast or unbox straight away read as before anything is stored.
	 */
	private static final Map<String, Object> DEFAULTS = new HashMap<String, Object>();
	static {
		DEFAULTS.put(Constants.PREF_LOCATIONDATE, 0L);
		DEFAULTS.put(Constants.PREF_LATITUDE, 0f);
		DEFAULTS.put(Constants.PREF_LONGITUDE, 0f);
		DEFAULTS.put(Constants.PREF_SENDSMS, true);
		DEFAULTS.put(Constants.PREF_SENDLOCATION, true);
		DEFAULTS.put(Constants.PREF_SENDEMAIL, false);
		DEFAULTS.put(Constants.PREF_CONTACTLIST, new HashSet<String>());
	}

	public abstract void getInputViews();

	public abstract void setupButtonEvents();

	public View resolveButton(int id, View.OnClickListener listener) {
		View view = findViewById(id);
		view.setOnClickListener(listener);
		return view;
	}

	/**
	 * A set is handed out as a copy: SharedPreferences would not save a changed instance of the
	 * set it holds.
	 */
	@SuppressWarnings("unchecked")
	public Object getPreferenceValue(String key) {
		Object value = PreferenceManager.getDefaultSharedPreferences(this).getAll().get(key);
		if (value == null)
			value = DEFAULTS.get(key);
		if (value instanceof Set)
			return new HashSet<String>((Set<String>) value);
		return value;
	}

	@SuppressWarnings("unchecked")
	public void setPreferenceValue(String key, Object value) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		if (value instanceof Float)
			editor.putFloat(key, (Float) value);
		else if (value instanceof Long)
			editor.putLong(key, (Long) value);
		else if (value instanceof Boolean)
			editor.putBoolean(key, (Boolean) value);
		else if (value instanceof Set)
			editor.putStringSet(key, (Set<String>) value);
		else
			editor.putString(key, value == null ? null : value.toString());
		editor.commit();
	}

	/**
	 * Texts the message to each number over the default SMS subscription, in parts when it is
	 * longer than one SMS.
	 */
	public void sendSMS(ArrayList<String> numbers, String message) {
		SmsManager sms = SmsManager.getSmsManagerForSubscriptionId(SmsManager.getDefaultSmsSubscriptionId());
		ArrayList<String> parts = sms.divideMessage(message);
		for (String number : numbers) {
			if (parts.size() > 1)
				sms.sendMultipartTextMessage(number, null, parts, null, null);
			else
				sms.sendTextMessage(number, null, message, null, null);
		}
	}
}
