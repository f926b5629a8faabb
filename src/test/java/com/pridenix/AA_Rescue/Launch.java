/*
 * Used as a run of the whole app rather than a test with checks. It prints the main screen's
 * title, its visible views, each shown dialog and the next activity the main screen started. The
 * service is stopped in finally, even if the launch throws.
 */
package com.pridenix.AA_Rescue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pridenix.AA_Rescue.activities.RescueActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import servicestub.ServiceStub;

/**
 * The host's start of the app (README): launches RescueActivity under Robolectric as Android
 * would, with the service stand-in running, and prints what the screen and its dialogs show.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() throws Exception {
		ServiceStub stub = TestSupport.startStub();
		try {
			RescueActivity main = Robolectric.buildActivity(RescueActivity.class).setup().get();
			System.out.println("== " + main.getTitle());
			print(main.getWindow().getDecorView());
			// This covers every dialog shown so far, for example one opened while the screen was
			// being set up.
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				System.out.println("== dialog");
				print(dialog.getWindow().getDecorView());
			}
			Intent next = shadowOf(main).getNextStartedActivity();
			if (next != null)
				System.out.println("== started " + next.getComponent().getShortClassName());
		} finally {
			stub.stop();
		}
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Only ids whose top byte is 0x7f, the app's own resources, have their entry name printed.
		// The id > 0 check skips views without an id, and other ids fall through to the plain text
		// branch.
		if (view.getId() > 0 && view.getId() >>> 24 == 0x7f)
			System.out.println("[" + view.getResources().getResourceEntryName(view.getId()) + "] "
					+ (view instanceof TextView ? ((TextView) view).getText() : view.getClass().getSimpleName()));
		else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		// The loop condition checks the view type, so a view that is not a group simply has no
		// children to visit.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			print(((ViewGroup) view).getChildAt(i));
	}
}
