/*
 * Shows the web_view_activity layout and does nothing else; it adds no behaviour beyond the
 * platform Activity.
 */
package com.pridenix.AA_Rescue;

import android.app.Activity;
import android.os.Bundle;

/**
 * Plain screen holding a web view.
 */
public class WebViewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_view_activity);
	}
}
