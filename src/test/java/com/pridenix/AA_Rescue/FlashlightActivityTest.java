/*
 * Checks that tapping the bulb turns the torch on and then off and gives the camera back. The
 * Torch shadow replaces Camera.open and keeps the camera it hands out. This lets the test read the
 * flash mode the activity set and see whether the camera was released.
 */
package com.pridenix.AA_Rescue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.widget.ImageView;

import com.pridenix.AA_Rescue.activities.FlashlightActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FlashlightActivityTest.Torch.class)
@SuppressWarnings("deprecation")
public class FlashlightActivityTest {

	/** The device's camera, remembering the one the app opened last. */
	@Implements(Camera.class)
	public static class Torch extends ShadowCamera {
		/**
		 * The field is static because Camera.open is static. It holds only the last camera opened.
		 */
		static Camera opened;

		@Implementation
		protected static Camera open() {
			// Opens camera id 0 through ShadowCamera and records it before returning it to the
			// activity.
			return opened = ShadowCamera.open(0);
		}
	}

	@Test
	public void toggleTurnsTheTorchOnAndOff() throws Exception {
		// The intent is the one the main screen sends when its flash button is tapped.
		Intent intent = TestSupport.openFromMain(R.id.rl_main_flashbtn);
		FlashlightActivity flashlight = Robolectric.buildActivity(FlashlightActivity.class, intent).setup().get();
		ImageView toggle = (ImageView) flashlight.findViewById(R.id.toggle);

		toggle.performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, Torch.opened.getParameters().getFlashMode());
		assertEquals(R.drawable.bulbon, shadowOf(toggle.getDrawable()).getCreatedFromResId());

		toggle.performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, Torch.opened.getParameters().getFlashMode());
		// The second tap must both switch the flash off and release the camera.
		assertTrue(shadowOf(Torch.opened).isReleased());
		assertEquals(R.drawable.bulboff, shadowOf(toggle.getDrawable()).getCreatedFromResId());
	}
}
