/*
 * Shows a bundled HTML page of points of interest in a Cordova web view, passing it the last
 * latitude and longitude that RescueActivity recorded, but only while Wi-Fi or mobile data is
 * connected; otherwise a warning appears whose OK button starts RescueActivity. Page scripts call
 * back through the inner object registered as jsinterface: one method opens a URL in an outside
 * viewer, the other starts RescueActivity.
 */
package com.pridenix.AA_Rescue.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;

import org.apache.cordova.DroidGap;

public class PoiwebActivity extends DroidGap {


	public static String urlpath;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetwork = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobileNetwork = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// Either network is enough; getNetworkInfo can return null for a network type the device
		// lacks, so each is null-checked before isConnected.
		if ((wifiNetwork != null && wifiNetwork.isConnected())  || (mobileNetwork != null && mobileNetwork.isConnected())) {
			super.setStringProperty("loadingDialog", "Please Wait,Loading...");
			// Example: with lastLatitude 51.5 and lastLongitude -0.1, the page is loaded with
			// ?lat=51.5&long=-0.1 appended.
			super.loadUrl("file:///android_asset/www/POIPage.html?lat="+RescueActivity.lastLatitude+"&long="+RescueActivity.lastLongitude);

			appView.setBackgroundColor(0xFF000000);
			appView.addJavascriptInterface(new JavaScriptInterface(), "jsinterface");

		} else {

			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle("Warning");
			alertDialog.setMessage("No network available,\nPlease check your connectivity.");
			alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent goToHomePage = new Intent(PoiwebActivity.this, RescueActivity.class);

					startActivity(goToHomePage);

				}
			});
			alertDialog.show();
		}
	}


	public class JavaScriptInterface {

		JavaScriptInterface() {
		}

		@android.webkit.JavascriptInterface
		public void getjsurl(String url)
		{
			// Keeps the last URL a page asked to open in the shared static field before handing it
			// to ACTION_VIEW.
			urlpath=url;
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(browserIntent);
		}

		@android.webkit.JavascriptInterface
		public String getAbtString() {

			// Starts RescueActivity and returns a fixed text to the calling script.
			Intent intent = new Intent(PoiwebActivity.this,RescueActivity.class);
			PoiwebActivity.this.startActivity(intent);
			return "string";
		}
	}


}
