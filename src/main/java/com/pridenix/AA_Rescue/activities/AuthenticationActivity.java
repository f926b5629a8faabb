/*
 * Checks the member's phone number with the web service before the app treats the member as
 * registered. The validate button checks the input locally first. Only a non-empty number with the
 * terms box ticked goes to WebService.ValidateMsisdn. That call reports back through either
 * onValidated or onValidateFailed. The register and terms buttons only open web pages named by
 * string resources. Views must be bound after setContentView and before any click, because the
 * listeners read the bound fields.
 */
package com.pridenix.AA_Rescue.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.pridenix.AA_Rescue.Constants;
import com.pridenix.AA_Rescue.R;
import com.pridenix.AA_Rescue.WebService;
import com.pridenix.android.mad.DialogHelper;
import com.pridenix.android.mad.ICommand;

/**
 * Asks for the member's phone number and checks it with the service. A registered number is
 * stored under "PHONE NUMBER" and "HAS PHONE NUMBER", then the screen closes with RESULT_OK.
 */
public class AuthenticationActivity extends BaseActivity {

	private EditText txtMsisdn;
	private CheckBox cbxAgreeTerms;

	/**
	 * Runs only when the service accepts the number. The preferences are written before finish(),
	 * so the screen that started this one can already read them when it gets the result.
	 */
	private ICommand<Void, String> onValidated = new ICommand<Void, String>() {
		public Void execute(String msisdn) throws Exception {
			setPreferenceValue(Constants.PREF_PHONENUMBER, msisdn);
			// RescueActivity reads "HAS PHONE NUMBER" as a String.
			setPreferenceValue(Constants.PREF_HASPHONENUMBER, "true");
			setResult(RESULT_OK);
			finish();
			return null;
		}
	};

	/**
	 * A null message is replaced by the generic connection-error text. A refusal from the service
	 * shows its own text, such as "not linked" for an unknown number.
	 */
	private ICommand<Void, String> onValidateFailed = new ICommand<Void, String>() {
		public Void execute(String message) throws Exception {
			DialogHelper.showOkDialog(AuthenticationActivity.this,
					getString(R.string.auth_fail_title),
					message == null ? getString(R.string.connection_error_message) : message,
					getString(R.string.ok), null, null);
			return null;
		}
	};

	private View.OnClickListener validateListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The number is trimmed, so input made only of spaces counts as empty.
			String msisdn = txtMsisdn.getText().toString().trim();

			// The checks run in a fixed order: an empty number is reported before an unticked
			// terms box, and the service is called only when both checks pass.
			if (msisdn.length() == 0) {
				DialogHelper.showOkDialog(AuthenticationActivity.this, getString(R.string.invalid_msisdn_title),
						getString(R.string.invalid_msisdn_message), getString(R.string.ok), null, null);
			} else if (!cbxAgreeTerms.isChecked()) {
				DialogHelper.showOkDialog(AuthenticationActivity.this, getString(R.string.agree_negative_title),
						getString(R.string.agree_negative_message), getString(R.string.ok), null, null);
			} else {
				// The call is asynchronous. This handler returns at once, and the result arrives
				// later through one of the two commands.
				new WebService().ValidateMsisdn(AuthenticationActivity.this,
						getString(R.string.auth_msisdn_title),
						getString(R.string.auth_msisdn_message),
						msisdn, onValidated, onValidateFailed);
			}
		}
	};

	private View.OnClickListener registerListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			openSite(R.string.site_registration);
		}
	};

	private View.OnClickListener termsListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			openSite(R.string.site_terms);
		}
	};

	@Override
	public void getInputViews() {
		txtMsisdn = (EditText) findViewById(R.id.auth_txt_msisdn);
		cbxAgreeTerms = (CheckBox) findViewById(R.id.auth_cbx_agree_terms);
	}

	@Override
	public void setupButtonEvents() {
		resolveButton(R.id.auth_cmd_validate, validateListener);
		resolveButton(R.id.auth_cmd_register, registerListener);
		resolveButton(R.id.auth_cmd_terms, termsListener);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.authentication_activity);

		getInputViews();
		setupButtonEvents();
	}

	/**
	 * The string resource holds a web address, and ACTION_VIEW hands it to whatever app opens such
	 * links.
	 */
	private void openSite(int site) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(site))));
	}
}
