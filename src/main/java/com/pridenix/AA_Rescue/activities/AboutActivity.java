/*
 * Shows the aboutaccident layout and nothing more, with no views bound and no listeners set up.
 */
package com.pridenix.AA_Rescue.activities;

import android.app.Activity;
import android.os.Bundle;

import com.pridenix.AA_Rescue.R;

/**
 * Shows what the app does.
 */
public class AboutActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aboutaccident);
	}
}
