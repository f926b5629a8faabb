/*
 * Tests DialogHelper's dialogs on a plain activity. Each listener or command records into the
 * shared calls list, so the order of clicks can be checked. The tests cover five dialogs: the
 * input dialog passes on the typed text and closes, the confirm dialog calls the listener of the
 * clicked button, the date picker opens on today, and the loading dialog is retitled, reworded and
 * then dismissed.
 */
package com.pridenix.android.mad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogHelperTest {
	/**
	 * JUnit creates a new instance for each test, so each test gets its own activity and an empty
	 * calls list.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final List<String> calls = new ArrayList<String>();

	/**
	 * Builds a listener that only appends its name, so the order of calls shows which button was
	 * clicked and when.
	 */
	private DialogInterface.OnClickListener record(final String name) {
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				calls.add(name);
			}
		};
	}

	@Test
	public void inputDialogHandsTheTypedTextToItsCommand() {
		DialogHelper.showInputDialog(activity, "Title", "Message", "Send", null, 0, null, new ICommand<Void, String>() {
			public Void execute(String text) {
				calls.add(text);
				return null;
			}
		});
		// The form is the first child of the content view; in it, child 1 is the text field and
		// child 2 the button, so a change to the helper's layout order breaks these indexes.
		ViewGroup content = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
		ViewGroup form = (ViewGroup) content.getChildAt(0);
		((EditText) form.getChildAt(1)).setText("typed");
		form.getChildAt(2).performClick();
		assertEquals("[typed]", calls.toString());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void confirmDialogButtonsCallTheirListeners() {
		DialogHelper helper = new DialogHelper(activity);
		helper.showConfirmDialog("Title", "Sure?", "Yes", "No", record("yes"), record("no"));
		// Idling runs anything queued on the main looper before the dialog is read or after it is
		// clicked.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Sure?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		helper.showConfirmDialog("Title", "Sure?", "Yes", "No", record("yes"), record("no"));
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The first dialog's negative button and then the second's positive one give [no, yes].
		assertEquals("[no, yes]", calls.toString());
	}

	@Test
	public void datePickerOpensOnToday() {
		new DialogHelper(activity).showDatePickerDialog("Date", null);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar today = Calendar.getInstance();
		// Calendar.MONTH and DatePicker.getMonth both count from 0, so they compare directly.
		assertEquals(today.get(Calendar.YEAR), picker.getDatePicker().getYear());
		assertEquals(today.get(Calendar.MONTH), picker.getDatePicker().getMonth());
		assertEquals(today.get(Calendar.DAY_OF_MONTH), picker.getDatePicker().getDayOfMonth());
	}

	@Test
	public void loadingDialogShowsChangesAndCloses() {
		DialogHelper helper = new DialogHelper(activity);
		helper.showLoadingDialog("Loading", "Wait", null);
		helper.changeLoadingDialogTitle("Still loading");
		helper.changeLoadingDialogMessage("Nearly there");
		shadowOf(Looper.getMainLooper()).idle();
		// _progressDialog is a static field, so it is shared by every helper and is read here
		// after the changes have run on the main looper.
		assertTrue(DialogHelper._progressDialog.isShowing());
		assertEquals("Still loading", shadowOf(DialogHelper._progressDialog).getTitle().toString());
		assertEquals("Nearly there", shadowOf(DialogHelper._progressDialog).getMessage().toString());

		DialogHelper.dismissLoadingDialog(activity);
		shadowOf(Looper.getMainLooper()).idle();
		// The dialog object stays referenced after dismissal, and only its showing state changes.
		assertFalse(DialogHelper._progressDialog.isShowing());
	}
}
