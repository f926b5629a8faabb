/*
 * Tests the settings screen opened from the main screen. It fills a fake contacts provider, drives
 * the contact picker through activity results, and reopens the activity to prove that choices
 * persist. The checkbox test checks the defaults and that they are saved. The contact tests check
 * three things: a contact with two numbers asks which one to use, numbers are stored with their
 * separators stripped, and removal empties the list. They also check that a contact without a
 * number, or a third contact, is refused.
 */
package com.pridenix.AA_Rescue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.pridenix.AA_Rescue.Pojo.ContactObject;
import com.pridenix.AA_Rescue.activities.SettingsActivity;
import com.pridenix.android.mad.ICommand;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	private Intent settingsIntent;

	@Before
	public void openFromTheMainScreen() throws Exception {
		// register clears PEOPLE, so each test starts with just the three contacts below: Alice
		// with one number, Bob with two and Carol with none.
		TestSupport.Contacts.register();
		TestSupport.Contacts.PEOPLE.put("5", new String[]{"Alice", "(083) 111-2222"});
		TestSupport.Contacts.PEOPLE.put("6", new String[]{"Bob", "0841110000", "084 222 0000"});
		TestSupport.Contacts.PEOPLE.put("7", new String[]{"Carol"});
		settingsIntent = TestSupport.openFromMain(R.id.rl_main_settingsbtn);
		assertEquals(SettingsActivity.class.getName(), settingsIntent.getComponent().getClassName());
	}

	/**
	 * Each call builds a new activity, which must read its state back from preferences, so a
	 * second open() tests what was saved.
	 */
	private SettingsActivity open() {
		return Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
	}

	private void pick(SettingsActivity settings, String id) {
		settings.findViewById(R.id.rl_settings_addContactsButton).performClick();
		Intent picker = shadowOf(settings).getNextStartedActivity();
		assertEquals(ContactsContract.Contacts.CONTENT_ITEM_TYPE, picker.getType());
		// This feeds back the result a user's choice would give: a contacts URI ending in the
		// picked id, which the fake provider looks up in PEOPLE.
		shadowOf(settings).receiveResult(picker, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://com.android.contacts/contacts/" + id)));
	}

	private ListView contacts(SettingsActivity settings) {
		return (ListView) settings.findViewById(R.id.lv_settings_contacts);
	}

	@Test
	public void checkboxesKeepWhatAnAlertSends() {
		SettingsActivity settings = open();
		CheckBox email = (CheckBox) settings.findViewById(R.id.cbx_settings_email);
		CheckBox sms = (CheckBox) settings.findViewById(R.id.cbx_settings_sms);
		// Defaults: email is off and SMS is on.
		assertFalse(email.isChecked());
		assertTrue(sms.isChecked());

		email.performClick();
		sms.performClick();

		settings = open();
		assertTrue(((CheckBox) settings.findViewById(R.id.cbx_settings_email)).isChecked());
		assertFalse(((CheckBox) settings.findViewById(R.id.cbx_settings_sms)).isChecked());
		// Location was never clicked, so staying checked shows that it defaults to on.
		assertTrue(((CheckBox) settings.findViewById(R.id.cbx_settings_location)).isChecked());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void contactsAreAddedWithTheirChosenNumberAndRemoved() throws Exception {
		SettingsActivity settings = open();
		assertEquals(View.GONE, contacts(settings).getVisibility());

		// Alice has one number, so she is added at once; Bob has two, so a dialog lists them and
		// item 1 picks "084 222 0000".
		pick(settings, "5");
		pick(settings, "6");
		ListView numbers = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_lv_options);
		shadowOf(numbers).performItemClick(1);

		// Each entry is the contact URI, a comma and the digits alone, so "(083) 111-2222" is
		// stored as 0831112222. The entries are kept in a Set, which has no fixed order.
		assertEquals(new HashSet<String>(Arrays.asList("content://com.android.contacts/contacts/5,0831112222",
				"content://com.android.contacts/contacts/6,0842220000")), settings.getPreferenceValue("CONTACT LIST"));

		settings = open();
		ListView list = contacts(settings);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(2, list.getAdapter().getCount());
		// The adapter's order is not fixed, so Bob is chosen by name.
		ContactObject bob = (ContactObject) list.getAdapter().getItem(
				((ContactObject) list.getAdapter().getItem(0)).getName().equals("Bob") ? 0 : 1);
		assertEquals("0842220000", bob.getNumber());

		// The delete action behind a row's remove icon completes; the icon removes the other contact.
		Field action = SettingsContactsAdapter.class.getDeclaredField("removeAction");
		// The field is not public, so reflection must lift access checks before it can be read.
		action.setAccessible(true);
		((ICommand<Void, ContactObject>) action.get(list.getAdapter())).execute(bob);
		// A row built with a null convertView is newly inflated, and its remove icon acts on the
		// contact at position 0.
		list.getAdapter().getView(0, null, list).findViewById(R.id.iv_contactitem_remove).performClick();
		assertEquals(new HashSet<String>(), settings.getPreferenceValue("CONTACT LIST"));
		assertEquals(View.GONE, list.getVisibility());
	}

	@Test
	public void contactWithoutNumberAndThirdContactAreRefused() {
		SettingsActivity settings = open();
		pick(settings, "7");
		assertEquals(settings.getString(R.string.no_contact_title), TestSupport.dialogText(R.id.dialog_title));
		assertEquals(0, contacts(settings).getAdapter().getCount());

		pick(settings, "5");
		pick(settings, "6");
		// Item 0 takes Bob's first number, bringing the list to two.
		shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_lv_options)).performItemClick(0);
		settings.findViewById(R.id.rl_settings_addContactsButton).performClick();
		assertEquals(settings.getString(R.string.settings_limited_contacts_title), TestSupport.dialogText(R.id.dialog_title));
		// The third tap is refused before any picker starts; the earlier picker intents were
		// already taken by pick(), so null here means nothing new was started.
		assertNull(shadowOf(settings).getNextStartedActivity());
		assertEquals(2, ((java.util.Set<?>) settings.getPreferenceValue("CONTACT LIST")).size());
	}
}
