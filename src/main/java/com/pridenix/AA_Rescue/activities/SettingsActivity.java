/*
 * Runs the settings screen: three checkboxes that switch boolean preferences (location, email,
 * SMS), plus a list of emergency contacts kept in a string-set preference. onCreate sets the
 * layout, then getInputViews loads the checkbox states and rebuilds the contact list from stored
 * entries, then setupButtonEvents wires the add button. Adding a contact goes from
 * addContactListener to the system contact picker, then onActivityResult, then getNumber, which
 * picks one phone number, then getContactNumber, then parseContact, which stores and shows the
 * contact. removeContactItem, handed to the adapter, undoes this. Entries are stored as
 * "uri,number" or as a bare uri.
 */
package com.pridenix.AA_Rescue.activities;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.pridenix.AA_Rescue.Constants;
import com.pridenix.AA_Rescue.Pojo.ContactObject;
import com.pridenix.AA_Rescue.R;
import com.pridenix.AA_Rescue.SettingsContactsAdapter;
import com.pridenix.android.mad.DialogHelper;
import com.pridenix.android.mad.ICommand;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@TargetApi(5)
public class SettingsActivity extends BaseActivity {
    /**
     * Request code that onActivityResult matches to recognise the contact picker's reply.
     */
    private static final int CONTACT_PICKER_REQUEST = 1001;
    private SettingsContactsAdapter adapter;
    /**
     * Backing list for the adapter, rebuilt on each getInputViews call.
     */
    private List<ContactObject> contacts;

    /**
     * Shared by all three checkboxes, which are told apart by view id; each click writes the box's
     * new checked state straight to its preference, and unknown ids are ignored.
     */
    private View.OnClickListener checkboxListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CheckBox checkbox = (CheckBox) v;

            switch (v.getId()) {
                case R.id.cbx_settings_location:
                    setPreferenceValue(Constants.PREF_SENDLOCATION, checkbox.isChecked());
                    break;
                case R.id.cbx_settings_email:
                    setPreferenceValue(Constants.PREF_SENDEMAIL, checkbox.isChecked());
                    break;
                case R.id.cbx_settings_sms:
                    setPreferenceValue(Constants.PREF_SENDSMS, checkbox.isChecked());
                    break;
            }
        }
    };

    /**
     * Delete action for the adapter's rows: drops the contact's stored entry, saves the set back,
     * removes the row, and hides the list when it becomes empty.
     */
    private ICommand<Void, ContactObject> removeContactItem = new ICommand<Void, ContactObject>() {
        @Override
        public Void execute(ContactObject contact) throws Exception {
            Set<String> contacts = (Set<String>) getPreferenceValue(Constants.PREF_CONTACTLIST);
            contacts.remove(contact.getUri().toString() + "," + contact.getNumber());

            // An entry may also be stored as a bare uri with no number, so that form is removed
            // too; an exception here is swallowed so the save below still runs.
            try {
                contacts.remove(contact.getUri().toString());
            } catch (Exception e) {
            }

            setPreferenceValue(Constants.PREF_CONTACTLIST, contacts);

            adapter.remove(contact);
            adapter.notifyDataSetChanged();

            getContactsListView().setVisibility(adapter.getCount() == 0 ? View.GONE : View.VISIBLE);
            // The monitor must be held to call notifyAll; this wakes any thread waiting on the
            // list view object.
            synchronized (getContactsListView()) {
                getContactsListView().notifyAll();
            }

            return null;
        }
    };

    /**
     * Caps the list at two contacts: with two or more rows a notice is shown instead of the
     * picker.
     */
    private View.OnClickListener addContactListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (adapter.getCount() >= 2) {
                DialogHelper.showOkDialog(SettingsActivity.this, getString(R.string.settings_limited_contacts_title),
                        getString(R.string.settings_limited_contacts_message), getString(R.string.ok), null, null);
            } else {
                // The picker reply arrives in onActivityResult with CONTACT_PICKER_REQUEST.
                Intent contactPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
                contactPickerIntent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                startActivityForResult(contactPickerIntent, CONTACT_PICKER_REQUEST);
            }
        }
    };

    /**
     * Callback for getNumber, which fills the list with the picker Intent at index 0 and the
     * cleaned number at index 1.
     */
    private ICommand<Void, List<Object>> getContactNumber = new ICommand<Void, List<Object>>() {
        @Override
        public Void execute(List<Object> objectsList) throws Exception {
            Intent data = (Intent) objectsList.get(0);
            parseContact(data.getData(), (String) objectsList.get(1));
            return null;
        }
    };

    @Override
    public void setupButtonEvents() {
        resolveButton(R.id.rl_settings_addContactsButton, addContactListener);
    }

    /**
     * Looked up through findViewById on every call rather than cached in a field.
     */
    private ListView getContactsListView() {
        return (ListView) findViewById(R.id.lv_settings_contacts);
    }

    @Override
    public void getInputViews() {
        final CheckBox cbxLocation = (CheckBox) findViewById(R.id.cbx_settings_location);
        final CheckBox cbxSms = (CheckBox) findViewById(R.id.cbx_settings_sms);
        final CheckBox cbxEmail = (CheckBox) findViewById(R.id.cbx_settings_email);

        cbxLocation.setChecked((Boolean) getPreferenceValue(Constants.PREF_SENDLOCATION));
        cbxEmail.setChecked((Boolean) getPreferenceValue(Constants.PREF_SENDEMAIL));
        cbxSms.setChecked((Boolean) getPreferenceValue(Constants.PREF_SENDSMS));

        cbxLocation.setOnClickListener(checkboxListener);
        cbxSms.setOnClickListener(checkboxListener);
        cbxEmail.setOnClickListener(checkboxListener);

        contacts = new ArrayList<ContactObject>();

        // Each entry is split on commas: "uri,5551234" yields the uri and the number "5551234",
        // and only the first two parts are used; an entry with no comma is treated as a bare uri
        // with an empty number.
        Set<String> contactSet = (Set<String>) getPreferenceValue(Constants.PREF_CONTACTLIST);

        ContentResolver cr = getContentResolver();

        for (String s : contactSet) {
            String uri = s;
            String number = "";

            if (s.contains(",")) {
                uri = s.split(",")[0];
                number = s.split(",")[1];
            }

            ContactObject obj = ContactObject.fromURI(Uri.parse(uri), cr);

            // With an empty number, the contact keeps whatever number fromURI gave it.
            if (number.length() > 0)
                obj.setNumber(number);

            contacts.add(obj);
        }

        adapter = new SettingsContactsAdapter(this, R.layout.contact_item, 0, contacts);
        adapter.setDeleteAction(removeContactItem);

        // This local shadows the contacts field.
        ListView contacts = getContactsListView();
        contacts.setAdapter(adapter);

        contacts.setVisibility(adapter.getCount() == 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before getInputViews and setupButtonEvents, which find their views by id in
        // this layout.
        setContentView(R.layout.settings_layout);

        getInputViews();
        setupButtonEvents();
    }

    /**
     * Reads every phone row whose CONTACT_ID equals the last path segment of the picked contact's
     * URI. With no numbers it shows a notice; with one it uses it directly; with several it asks
     * the user in a list dialog. The chosen number has '-', ' ', '(' and ')' removed, so "(555)
     * 123-4567" becomes "5551234567", and it is passed to onNumberSelect as [data, number].
     */
    private void getNumber(Intent data, ICommand<Void, List<Object>> onNumberSelect) {
        Cursor cursor = null;
        ArrayList<Object> obj = new ArrayList<Object>();
        obj.add(data);

        List<String> allNumbers = new ArrayList<String>();

        int phoneIdx = 0;
        try {
            Uri result = data.getData();
            String id = result.getLastPathSegment();
            cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[]{id}, null);
            phoneIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String phoneNumber = cursor.getString(phoneIdx);
                    allNumbers.add(phoneNumber);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            // lookup failures fall through to handling whatever numbers were collected
        } finally {
            if (cursor != null)
                cursor.close();

            // This handling sits in finally, so it runs even when the query throws, using whatever
            // numbers were read before the failure.
            String[] items = allNumbers.toArray(new String[allNumbers.size()]);

            if (items.length == 0) {
                DialogHelper.showOkDialog(this, getString(R.string.no_contact_title),
                        getString(R.string.no_contact_message), getString(R.string.ok), null, null);
                return;
            } else if (items.length == 1) {
                String selectedNumber = items[0];
                selectedNumber = selectedNumber.replace("-", "").replace(" ", "").replace("(", "").replace(")", "");

                try {
                    obj.add(selectedNumber);
                    onNumberSelect.execute(obj);
                } catch (Exception e) {
                }
                return;
            } else {
                // The callback runs only when the user taps a number; closing the dialog otherwise
                // adds nothing.
                DialogHelper.showListDialog(this, getString(R.string.choose_a_number), items, null, new ICommand<Void, String>() {
                    @Override
                    public Void execute(String result) throws Exception {
                        String selectedNumber = result.replace("-", "").replace(" ", "").replace("(", "").replace(")", "");

                        try {
                            obj.add(selectedNumber);
                            onNumberSelect.execute(obj);
                        } catch (Exception e) {
                        }

                        return null;
                    }
                });
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result with the picker's request code goes on; cancelled results and other
        // codes are ignored.
        switch (resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                    case CONTACT_PICKER_REQUEST:
                        getNumber(data, getContactNumber);
                        break;
                }
                break;
            case RESULT_CANCELED:
                break;
        }
    }

    /**
     * Builds the contact from its URI, sets the chosen number, appends "uri,number" to the stored
     * set (the form getInputViews splits and removeContactItem deletes), then adds the row and
     * shows the list.
     */
    private void parseContact(Uri uri, String number) {
        ContactObject contact = ContactObject.fromURI(uri, getContentResolver());

        if (number.length() > 0)
            contact.setNumber(number);

        Set<String> contacts = (Set<String>) getPreferenceValue(Constants.PREF_CONTACTLIST);
        contacts.add(uri.toString() + "," + number);

        setPreferenceValue(Constants.PREF_CONTACTLIST, contacts);

        adapter.add(contact);
        adapter.notifyDataSetChanged();

        getContactsListView().setVisibility(adapter.getCount() == 0 ? View.GONE : View.VISIBLE);
    }
}
