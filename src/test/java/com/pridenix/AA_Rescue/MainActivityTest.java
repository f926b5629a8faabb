/*
 * Opens the picture screen the way the main screen's accident button does. It checks that the
 * camera capture was requested, that a cancelled capture leaves the image empty, and that an
 * accepted capture shows the exact bitmap returned in the "data" extra.
 */
package com.pridenix.AA_Rescue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.pridenix.AA_Rescue.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void capturedPictureIsShownAndACancelChangesNothing() throws Exception {
		Intent intent = TestSupport.openFromMain(R.id.accidentbtn);
		MainActivity picture = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		ImageView view = (ImageView) picture.findViewById(R.id.mainViews);

		// onCreate started the capture, so it is the next started activity.
		Intent capture = shadowOf(picture).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());

		// A cancelled result must not touch the image view.
		shadowOf(picture).receiveResult(capture, Activity.RESULT_CANCELED, null);
		assertNull(view.getDrawable());

		Bitmap photo = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
		// The bitmap goes in the "data" extra, the extra the activity reads, and assertSame checks
		// that the same object is shown.
		shadowOf(picture).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		assertSame(photo, ((BitmapDrawable) view.getDrawable()).getBitmap());
	}
}
