/*
 * Uses the camera flash as a torch. The camera field holds the state: it is null while the torch
 * is off and holds the open camera while it is on. Each tap on the bulb image flips between the
 * two states. onPause also switches the torch off, so the camera is given back whenever the screen
 * stops being in front.
 */
package com.pridenix.AA_Rescue.activities;

import android.hardware.Camera;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.pridenix.AA_Rescue.R;

/**
 * Turns the camera's flash on and off as a torch. The camera is let go when the screen goes away.
 */
@SuppressWarnings("deprecation")
public class FlashlightActivity extends BaseActivity {

	private Camera camera;
	private ImageView toggle;

	private View.OnClickListener toggleListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The state comes from the camera field, not from the image, so a camera released in
			// onPause makes the next tap open it again.
			if (camera == null)
				turnOn();
			else
				turnOff();
		}
	};

	@Override
	public void getInputViews() {
		toggle = (ImageView) findViewById(R.id.toggle);
	}

	@Override
	public void setupButtonEvents() {
		resolveButton(R.id.toggle, toggleListener);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.flashlight);

		getInputViews();
		setupButtonEvents();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Releasing the camera here lets other apps use it while this screen is not in front.
		turnOff();
	}

	private void turnOn() {
		camera = Camera.open();
		Camera.Parameters parameters = camera.getParameters();
		// Torch mode is set through the camera's parameters and takes effect once they are written
		// back and the preview starts.
		parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
		camera.setParameters(parameters);
		camera.startPreview();
		toggle.setImageResource(R.drawable.bulbon);
	}

	private void turnOff() {
		// With no camera open, only the image is reset, so calling this twice in a row does no
		// harm.
		if (camera != null) {
			Camera.Parameters parameters = camera.getParameters();
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			camera.setParameters(parameters);
			camera.stopPreview();
			// The field is cleared after release, so the toggle sees the torch as off and the next
			// tap opens a fresh camera.
			camera.release();
			camera = null;
		}
		toggle.setImageResource(R.drawable.bulboff);
	}
}
