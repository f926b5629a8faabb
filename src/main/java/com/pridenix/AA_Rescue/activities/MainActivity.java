package com.pridenix.AA_Rescue.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.pridenix.AA_Rescue.R;

/**
 * Asks the camera app for a picture and shows the one it hands back.
 */
public class MainActivity extends Activity {
	private static final int REQUEST_PICTURE = 1004;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mainpicture);

		if (savedInstanceState == null)
			startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_PICTURE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled capture leaves the screen as it was.
		if (requestCode == REQUEST_PICTURE && resultCode == RESULT_OK && data != null) {
			Bitmap picture = (Bitmap) data.getExtras().get("data");
			((ImageView) findViewById(R.id.mainViews)).setImageBitmap(picture);
		}
	}
}
