/*
 * Lists the service points of one category found around a position, within RADIUS kilometres. When
 * the screen is created, it picks the first category button's tag and reads the saved latitude and
 * longitude from preferences. It then asks WebService.getPoiByCategory for the points. Each answer
 * replaces the adapter's contents, and a failure shows a dialog with the service's error code.
 * Picking a category or getting a GPS fix from the center button changes the shared category or
 * position fields and asks again. Tapping a listed point opens a map view of its coordinates.
 */
package com.pridenix.AA_Rescue.activities;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pridenix.AA_Rescue.Constants;
import com.pridenix.AA_Rescue.Pojo.Poi;
import com.pridenix.AA_Rescue.R;
import com.pridenix.AA_Rescue.WebService;
import com.pridenix.android.mad.DialogHelper;
import com.pridenix.android.mad.GpsLocation;
import com.pridenix.android.mad.ICommand;

import java.util.List;

/**
 * Lists the service points of one category around the saved location. The category buttons carry
 * the category id in their tag.
 */
public class PoiActivity extends BaseActivity {
	/**
	 * Kilometres around the position.
	 */
	private static final double RADIUS = 50;

	/**
	 * Holds the list of found points; it is bound to the adapter in getInputViews.
	 */
	private ListView map;
	private ViewGroup categories;
	private ArrayAdapter<Poi> adapter;
	/**
	 * Holds the tag of the chosen category button, such as "2". It is sent to the service as the
	 * category id.
	 */
	private String category;
	/**
	 * The latitude and longitude used for each request start as the saved preference values and
	 * are replaced by each new GPS fix.
	 */
	private double latitude;
	private double longitude;

	private ICommand<Void, List<Poi>> onPoisReceived = new ICommand<Void, List<Poi>>() {
		public Void execute(List<Poi> pois) throws Exception {
			// Clearing first makes each answer replace the list instead of adding to the previous
			// category's points.
			adapter.clear();
			adapter.addAll(pois);
			return null;
		}
	};

	private ICommand<Void, String> onFailure = new ICommand<Void, String>() {
		public Void execute(String errorCode) throws Exception {
			DialogHelper.showOkDialog(PoiActivity.this,
					getString(R.string.connection_error_title),
					getString(R.string.connection_error_message) + " Error code: [" + errorCode + "]",
					getString(R.string.ok), null, null);
			return null;
		}
	};

	private ICommand<Void, Location> locationReceived = new ICommand<Void, Location>() {
		public Void execute(Location location) throws Exception {
			// A null location keeps the previous position and list unchanged.
			if (location != null) {
				latitude = location.getLatitude();
				longitude = location.getLongitude();
				requestPois();
			}
			return null;
		}
	};

	private View.OnClickListener centerListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			new GpsLocation(PoiActivity.this, "", "", locationReceived).execute();
		}
	};

	private View.OnClickListener showCategoriesListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The same button both shows and hides the category panel.
			categories.setVisibility(categories.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		}
	};

	private View.OnClickListener categoryListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag is the category id, and the click also starts a new request right away.
			category = v.getTag().toString();
			categories.setVisibility(View.GONE);
			requestPois();
		}
	};

	private AdapterView.OnItemClickListener poiListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Poi poi = adapter.getItem(position);
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse(String.format(Constants.MAPLOCATION, poi.getLatitude(), poi.getLongitude()))));
		}
	};

	@Override
	public void getInputViews() {
		map = (ListView) findViewById(R.id.map);
		categories = (ViewGroup) findViewById(R.id.poi_ll_categories);

		// simple_list_item_1 shows each point's toString in a row: its name, a line break, then
		// its address.
		adapter = new ArrayAdapter<Poi>(this, android.R.layout.simple_list_item_1);
		map.setAdapter(adapter);
		map.setOnItemClickListener(poiListener);
	}

	@Override
	public void setupButtonEvents() {
		resolveButton(R.id.poi_cmd_center, centerListener);
		resolveButton(R.id.poi_cmd_categories, showCategoriesListener);
		// Every child of the category panel becomes a category button. Each one therefore needs a
		// tag, because categoryListener calls toString on it.
		for (int i = 0; i < categories.getChildCount(); i++)
			categories.getChildAt(i).setOnClickListener(categoryListener);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.poi_activity);

		getInputViews();
		setupButtonEvents();

		// This needs getInputViews to have bound categories first. The first child's tag is the
		// category shown when the screen opens.
		category = categories.getChildAt(0).getTag().toString();
		// The position is stored as a Float. Before any fix is saved, the default 0f gives a
		// position of (0, 0).
		latitude = (Float) getPreferenceValue(Constants.PREF_LATITUDE);
		longitude = (Float) getPreferenceValue(Constants.PREF_LONGITUDE);
		requestPois();
	}

	private void requestPois() {
		// Each request goes out with the current category and position and the fixed 50-kilometre
		// radius, and the answer comes back through onPoisReceived or onFailure.
		new WebService().getPoiByCategory(this, getString(R.string.poi_activity_title), "",
				category, latitude, longitude, RADIUS, onPoisReceived, onFailure);
	}
}
