package com.pridenix.AA_Rescue.Pojo;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * A contact picked from the phone's contacts: its URI, display name and the number texts go to.
 */
public class ContactObject {
	private final Uri _uri;
	private String _name = "";
	private String _number = "";

	private ContactObject(Uri uri) {
		_uri = uri;
	}

	/**
	 * Reads the contact's display name and its first phone number. A contact the provider does
	 * not return keeps an empty name and number.
	 */
	public static ContactObject fromURI(Uri uri, ContentResolver cr) {
		ContactObject contact = new ContactObject(uri);
		Cursor cursor = cr.query(uri, null, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst())
				contact._name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			cursor.close();
		}

		cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[]{uri.getLastPathSegment()}, null);
		if (cursor != null) {
			if (cursor.moveToFirst())
				contact.setNumber(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
			cursor.close();
		}
		return contact;
	}

	public Uri getUri() {
		return _uri;
	}

	public String getName() {
		return _name;
	}

	public String getNumber() {
		return _number;
	}

	public void setNumber(String number) {
		_number = number == null ? "" : number;
	}
}
