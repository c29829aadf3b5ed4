/*
 * Builds the account settings screen from a decrypted JSON array of stored values (App.rows) and
 * submits three kinds of change: profile and payout details, the auto-withdrawal flag and the
 * password. onCreateView fills the widgets, from App.rows on the first load and from the shared
 * App controller objects on later ones. onPause copies every widget back into those objects and
 * saves the scroll fraction under "accountScrollPos". The root stays hidden until
 * ScrollRestoreTask scrolls it and fades it in. onClick validates input, compares it with App.rows
 * and opens a confirmation dialog whose Yes listener calls start() on the filled controller.
 */
package obratra.adfoc.us;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class AccountFragment extends Fragment implements View.OnClickListener {
	/**
	 * Also read by PaymentMethodListener and ScrollRestoreTask; it is null until onCreateView
	 * runs, so those helpers may only run after it.
	 */
	View rootView;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Kept in a field because onPause(), the listeners and ScrollRestoreTask read it. onPause() and
		// ScrollRestoreTask cast it to ScrollView, so the layout root must be one.
		rootView = inflater.inflate(R.layout.fragment_account, container, false);
		SharedPreferences prefs = App.getPrefs();
		try
		{
			UpdateAccountController accountSettings = App.getAccountLoader();
			// App.rows being null marks the first load. Later creations refill the widgets from
			// the settings objects that onPause() filled, so unsubmitted edits survive.
			if(App.rows == null)
			{
				// Row layout used throughout: 0 CSRF token, 1 name, 2 and 3 address lines, 4 city,
				// 5 state, 6 zipcode, 7 country position, 8 country list, 9 phone, 10 payment
				// method, 11 PayPal address, 12 bitcoin wallet, 13 auto-withdrawal flag. If the
				// preference is missing or does not parse, the constructor throws before the
				// assignment, so App.rows is still null in the catch block.
				App.rows = new JSONArray(App.getSession().decrypt(prefs.getString("accountInfo", ""), ""));
				// Only the account controller takes the token from the row; the withdrawal and
				// password submits copy it from here, so they depend on this first load.
				accountSettings.csrfToken = App.rows.getString(0);

				//populate UI
				((TextView)rootView.findViewById(R.id.user_name)).setText(App.rows.getString(1));
				((TextView)rootView.findViewById(R.id.user_address1)).setText(App.rows.getString(2));
				((TextView)rootView.findViewById(R.id.user_address2)).setText(App.rows.getString(3));
				((TextView)rootView.findViewById(R.id.user_city)).setText(App.rows.getString(4));
				((TextView)rootView.findViewById(R.id.user_state)).setText(App.rows.getString(5));
				((TextView)rootView.findViewById(R.id.user_zipcode)).setText(App.rows.getString(6));
				Spinner spinnerCountry = ((Spinner)rootView.findViewById(R.id.user_country));
				List<String> countryNames = new ArrayList<String>();
				// Each entry of row 8 is itself an array: element 1 is the shown name and element
				// 0 is the value onClick sends as the country, so spinner position i maps to entry
				// i.
				JSONArray countries = App.rows.getJSONArray(8);
				for(int i=0;i<countries.length();i++)
					countryNames.add(countries.getJSONArray(i).getString(1));
				ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(App.getActivity(), android.R.layout.simple_spinner_item, countryNames);
				dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinnerCountry.setAdapter(dataAdapter);
				// Row 7 is a position in the row 8 list, not a country value; false asks the
				// spinner not to animate the change.
				spinnerCountry.setSelection(App.rows.getInt(7), false);
				((TextView)rootView.findViewById(R.id.user_phone)).setText(App.rows.getString(9));
						                       
				((RadioGroup)rootView.findViewById(R.id.user_payment_method)).setOnCheckedChangeListener(new PaymentMethodListener(this));
				// Any non-zero value selects bitcoin. onPause() and onClick write only 0 or 1.
				if(App.rows.getInt(10) == 0)
				{
					((RadioGroup)rootView.findViewById(R.id.user_payment_method)).check(R.id.user_paypal);
					rootView.findViewById(R.id.user_payment_paypal).setVisibility(View.VISIBLE);
					rootView.findViewById(R.id.user_payment_bitcoin).setVisibility(View.GONE);
				}
				else
				{
					((RadioGroup)rootView.findViewById(R.id.user_payment_method)).check(R.id.user_bitcoin);
					rootView.findViewById(R.id.user_payment_paypal).setVisibility(View.GONE);
					rootView.findViewById(R.id.user_payment_bitcoin).setVisibility(View.VISIBLE);
				}
				((TextView)rootView.findViewById(R.id.user_payment_paypal)).setText(App.rows.getString(11));
				((TextView)rootView.findViewById(R.id.user_payment_bitcoin)).setText(App.rows.getString(12));
				// Only exactly 1 enables auto withdrawal; 0, 2 or any other value disables it,
				// unlike row 10, where any non-zero value means bitcoin.
				if(App.rows.getInt(13) == 1)
					((RadioGroup)rootView.findViewById(R.id.user_auto_withdrawal)).check(R.id.user_enable_auto_withdrawal);
				else
					((RadioGroup)rootView.findViewById(R.id.user_auto_withdrawal)).check(R.id.user_disable_auto_withdrawal);
			}
			else
			{
				((TextView)rootView.findViewById(R.id.user_name)).setText(accountSettings.name);
				((TextView)rootView.findViewById(R.id.user_address1)).setText(accountSettings.address1);
				((TextView)rootView.findViewById(R.id.user_address2)).setText(accountSettings.address2);
				((TextView)rootView.findViewById(R.id.user_city)).setText(accountSettings.city);
				((TextView)rootView.findViewById(R.id.user_state)).setText(accountSettings.state);
				((TextView)rootView.findViewById(R.id.user_zipcode)).setText(accountSettings.zipcode);
				Spinner spinnerCountry = ((Spinner)rootView.findViewById(R.id.user_country));
				List<String> countryNames = new ArrayList<String>();
				// The country list still comes from App.rows, since onPause stores only the
				// selected position. When the catch block left App.rows empty, this call throws
				// and the widgets after it keep their layout defaults.
				JSONArray countries = App.rows.getJSONArray(8);
				for(int i=0;i<countries.length();i++)
					countryNames.add(countries.getJSONArray(i).getString(1));
				ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(App.getActivity(), android.R.layout.simple_spinner_item, countryNames);
				dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinnerCountry.setAdapter(dataAdapter);
				spinnerCountry.setSelection(accountSettings.countryPosition, false);
				((TextView)rootView.findViewById(R.id.user_phone)).setText(accountSettings.phone);
				((RadioGroup)rootView.findViewById(R.id.user_payment_method)).setOnCheckedChangeListener(new PaymentMethodListener(this));
				// Unlike the first-load branch, the visibility of the two payment fields here
				// comes only from PaymentMethodListener reacting to check().
				if(accountSettings.paymentMethod == 0)
					((RadioGroup)rootView.findViewById(R.id.user_payment_method)).check(R.id.user_paypal);
				else
					((RadioGroup)rootView.findViewById(R.id.user_payment_method)).check(R.id.user_bitcoin);
				((TextView)rootView.findViewById(R.id.user_payment_paypal)).setText(accountSettings.paypalEmail);
				((TextView)rootView.findViewById(R.id.user_payment_bitcoin)).setText(accountSettings.bitcoinWallet);
                // Restored from the object that onPause() filled through getWithdrawalLoader, not
                // from row 13.
                if(App.getWithdrawalLoader().automaticWithdrawal)
                	((RadioGroup)rootView.findViewById(R.id.user_auto_withdrawal)).check(R.id.user_enable_auto_withdrawal);
                else
                	((RadioGroup)rootView.findViewById(R.id.user_auto_withdrawal)).check(R.id.user_disable_auto_withdrawal);
                // newPassword1 holds the current password; newPassword2 and 3 hold the new one and
                // its repeat. onPause() and onClick use the same mapping.
                PasswordChangeController passwordSettings = App.getPasswordLoader();
				((TextView)rootView.findViewById(R.id.user_current_password)).setText(passwordSettings.newPassword1);
				((TextView)rootView.findViewById(R.id.user_new_password1)).setText(passwordSettings.newPassword2);
				((TextView)rootView.findViewById(R.id.user_new_password2)).setText(passwordSettings.newPassword3);
			}
		}
		catch(Exception ex) {
			// A parse or lookup failure leaves the remaining widgets at their layout defaults. The
			// click listeners below are still attached, and unreadable stored info gives empty rows.
			ex.printStackTrace();
			// An empty array makes the next creation take the restore branch. In onClick every
			// index lookup on it then throws JSONException, which each branch catches, instead of
			// a NullPointerException.
			if (App.rows == null) App.rows = new JSONArray();
		}

		rootView.findViewById(R.id.user_submit_info).setOnClickListener(this);
		rootView.findViewById(R.id.user_submit_auto_withdrawal).setOnClickListener(this);
		rootView.findViewById(R.id.user_submit_password).setOnClickListener(this);
		
		// Hidden so the page is not seen at the top before the saved scroll position is applied;
		// ScrollRestoreTask makes it visible again.
		rootView.setVisibility(View.INVISIBLE);
		
		// post() runs the task later on the UI thread, not now, while the freshly inflated view
		// has not been laid out and getHeight() is still 0.
		rootView.post(new ScrollRestoreTask(this));
		
		return rootView;
	}
	/**
	 * Copies every widget, password fields included, back into the App controller objects so the
	 * next onCreateView can restore unsubmitted edits. It also stores the scroll position as a
	 * fraction of the view height.
	 */
	@Override
 	public void onPause() {
		UpdateAccountController accountSettings = App.getAccountLoader();
		accountSettings.name = ((TextView)rootView.findViewById(R.id.user_name)).getText().toString();
		accountSettings.address1 = ((TextView)rootView.findViewById(R.id.user_address1)).getText().toString();
		accountSettings.address2 = ((TextView)rootView.findViewById(R.id.user_address2)).getText().toString();
		accountSettings.city = ((TextView)rootView.findViewById(R.id.user_city)).getText().toString();
		accountSettings.state = ((TextView)rootView.findViewById(R.id.user_state)).getText().toString();
		accountSettings.zipcode = ((TextView)rootView.findViewById(R.id.user_zipcode)).getText().toString();
		// getSelectedItemPosition() returns -1 when nothing is selected, for example with an empty
		// country list, and that value is stored as is.
		accountSettings.countryPosition = ((Spinner)rootView.findViewById(R.id.user_country)).getSelectedItemPosition();
		accountSettings.phone = ((TextView)rootView.findViewById(R.id.user_phone)).getText().toString();
		// Any state other than the PayPal button checked, including no button checked (-1), is
		// stored as 1.
		if(((RadioGroup)rootView.findViewById(R.id.user_payment_method)).getCheckedRadioButtonId() == R.id.user_paypal)
			accountSettings.paymentMethod = 0;
		else
			accountSettings.paymentMethod = 1;
		accountSettings.paypalEmail = ((TextView)rootView.findViewById(R.id.user_payment_paypal)).getText().toString();
		accountSettings.bitcoinWallet = ((TextView)rootView.findViewById(R.id.user_payment_bitcoin)).getText().toString();
        LoginController autoWithdrawalSettings = App.getWithdrawalLoader();
        autoWithdrawalSettings.automaticWithdrawal = ((RadioGroup)rootView.findViewById(R.id.user_auto_withdrawal)).getCheckedRadioButtonId() == R.id.user_enable_auto_withdrawal;
        PasswordChangeController passwordSettings = App.getPasswordLoader();
		passwordSettings.newPassword1 = ((TextView)rootView.findViewById(R.id.user_current_password)).getText().toString();
		passwordSettings.newPassword2 = ((TextView)rootView.findViewById(R.id.user_new_password1)).getText().toString();
		passwordSettings.newPassword3 = ((TextView)rootView.findViewById(R.id.user_new_password2)).getText().toString();
		// Example: scrollY 600 with a height of 1200 stores 0.5, which ScrollRestoreTask
		// multiplies back by the height. Float division means a zero height gives NaN or infinity
		// rather than an exception.
		float scrollPos = (float)((ScrollView)rootView).getScrollY() / (float)((ScrollView) rootView).getHeight();
		App.getPrefsEditor().putFloat("accountScrollPos", scrollPos);
		App.getPrefsEditor().commit();
		super.onPause();
	}
	/**
	 * Each branch copies widget values into its controller and checks them, then shows either a
	 * toast or the confirmation dialog; nothing starts until that dialog's Yes button is pressed.
	 */
	public void onClick(View v) {
		// Created on every click but shown only when a branch reaches a commit; otherwise it is
		// dropped unshown.
		final Dialog dialog = App.createDialog(R.layout.dialog_confirmation, false);
		switch(v.getId())
		{
		case R.id.user_submit_info:
			{
				UpdateAccountController accountSettings = App.getAccountLoader();
				ActivityMain activity = App.getActivity();
				// Looked up through the activity rather than rootView, so the first view with each
				// id in the activity's hierarchy is read.
				accountSettings.name = ((TextView)activity.findViewById(R.id.user_name)).getText().toString();
				accountSettings.address1 = ((TextView)activity.findViewById(R.id.user_address1)).getText().toString();
				accountSettings.address2 = ((TextView)activity.findViewById(R.id.user_address2)).getText().toString();
				accountSettings.city = ((TextView)activity.findViewById(R.id.user_city)).getText().toString();
				accountSettings.state = ((TextView)activity.findViewById(R.id.user_state)).getText().toString();
				accountSettings.zipcode = ((TextView)activity.findViewById(R.id.user_zipcode)).getText().toString();
				
				Spinner spinnerCountry = ((Spinner)activity.findViewById(R.id.user_country));
				try {
					// Position -1 (nothing selected) or any position past the end of row 8 throws
					// JSONException here. When App.rows is empty, every position throws.
					accountSettings.country = App.rows.getJSONArray(8).getJSONArray(spinnerCountry.getSelectedItemPosition()).getString(0);
				} catch (JSONException e) {
					e.printStackTrace();
					App.showToast("Please select your country");
					// break leaves the whole switch, so validation is skipped, while the fields
					// copied above stay in accountSettings.
					break;
				}

				accountSettings.countryPosition = spinnerCountry.getSelectedItemPosition();
				accountSettings.phone = ((TextView)activity.findViewById(R.id.user_phone)).getText().toString();
                if(((RadioGroup)activity.findViewById(R.id.user_payment_method)).getCheckedRadioButtonId() == R.id.user_paypal)
                	accountSettings.paymentMethod = 0;
    			else
    				accountSettings.paymentMethod = 1;
                accountSettings.paypalEmail = ((TextView)activity.findViewById(R.id.user_payment_paypal)).getText().toString();
                accountSettings.bitcoinWallet = ((TextView)activity.findViewById(R.id.user_payment_bitcoin)).getText().toString();
                // The stored login credentials are attached to every profile update that passes
                // validation.
                accountSettings.email = App.getEmail();
                accountSettings.password = App.getPassword();

                // Only the first failing check shows a toast. address2 is not checked. The phone
                // may be empty but otherwise needs 3 characters. Only the selected payment
                // method's field is checked: 3 characters for PayPal, 26 for a bitcoin wallet.
                // Example: a two-letter name stops here even when every other field is valid.
                if(accountSettings.name.length() < 3)
                    App.showToast("Please enter your full name correctly");
                else if(accountSettings.address1.length() < 3)
                    App.showToast("Please enter your address correctly");
                else if(accountSettings.city.length() < 3)
                	App.showToast("Please enter your city correctly");
                else if(accountSettings.state.length() < 3)
                	App.showToast("Please enter your state correctly");
                else if(accountSettings.zipcode.length() < 3)
                	App.showToast("Please enter your zipcode correctly");
                else if(accountSettings.phone.length() > 0 && accountSettings.phone.length() < 3)
                	App.showToast("Please enter your phone number correctly");
                else if((accountSettings.paymentMethod == 0 && accountSettings.paypalEmail.length() < 3) || (accountSettings.paymentMethod == 1 && accountSettings.bitcoinWallet.length() < 26))
                	App.showToast("Please enter your payment details correctly");
                else
                {
                	// Compares against the values loaded into App.rows, not against what onPause
                	// last saved, so edits that are made and then undone count as no change. The
                	// address of the unselected payment method is ignored: with bitcoin stored and
                	// selected, editing only the PayPal field gives "Nothing to commit".
                	boolean modified = false;
                	try {
						modified |= !accountSettings.name.contentEquals(App.rows.getString(1));
						modified |= !accountSettings.address1.contentEquals(App.rows.getString(2));
						modified |= !accountSettings.address2.contentEquals(App.rows.getString(3));
						modified |= !accountSettings.city.contentEquals(App.rows.getString(4));
						modified |= !accountSettings.state.contentEquals(App.rows.getString(5));
						modified |= !accountSettings.zipcode.contentEquals(App.rows.getString(6));
						modified |= accountSettings.countryPosition != App.rows.getInt(7);
						modified |= !accountSettings.phone.contentEquals(App.rows.getString(9));
						modified |= accountSettings.paymentMethod != App.rows.getInt(10);
						modified |= (accountSettings.paymentMethod == 0 && !accountSettings.paypalEmail.contentEquals(App.rows.getString(11)));
						modified |= (accountSettings.paymentMethod == 1 && !accountSettings.bitcoinWallet.contentEquals(App.rows.getString(12)));
					} catch (JSONException e) {
						e.printStackTrace();
						//stored values unreadable, let the user commit anyway
						modified = true;
					}
					if(modified)
					{
						//confirm & commit
						TextView tv = (TextView)dialog.findViewById(R.id.dialog_confirmation_message);
						tv.setText("Commit user information now?");
						// The Yes listener receives this same controller object, so start() works
						// with the values copied above.
						dialog.findViewById(R.id.dialog_confirmation_yes).setOnClickListener(new ConfirmInfoYesListener(this, dialog, accountSettings));
						dialog.findViewById(R.id.dialog_confirmation_no).setOnClickListener(new ConfirmInfoNoListener(this, dialog));
						dialog.show();
					}
					else
						App.showToast("Nothing to commit");
                }
			}
			break;
		case R.id.user_submit_auto_withdrawal:
			{
				LoginController autoWithdrawalSettings = App.getWithdrawalLoader();
				ActivityMain activity = App.getActivity();
				// The token comes from the account controller, which only the first load in
				// onCreateView sets from row 0.
				autoWithdrawalSettings.csrfToken = App.getAccountLoader().csrfToken;
				autoWithdrawalSettings.automaticWithdrawal = ((RadioGroup)activity.findViewById(R.id.user_auto_withdrawal)).getCheckedRadioButtonId() == R.id.user_enable_auto_withdrawal;
				boolean modified = false;
				try {
					// Row 13 counts as enabled only when it is exactly 1, as in onCreateView.
					// Example: stored 0 with Enable checked gives true != false, so the setting is
					// modified.
					modified |= (autoWithdrawalSettings.automaticWithdrawal != (App.rows.getInt(13) == 1));
				} catch (JSONException e) {
					e.printStackTrace();
					//stored value unreadable, let the user commit anyway
					modified = true;
				}
				if(modified)
				{
					// Unlike the account branch, credentials are attached only once a change is
					// found.
					autoWithdrawalSettings.email = App.getEmail();
					autoWithdrawalSettings.password = App.getPassword();
					//confirm & commit
					TextView tv = (TextView)dialog.findViewById(R.id.dialog_confirmation_message);
					tv.setText("Commit auto withdrawal setting now?");
					dialog.findViewById(R.id.dialog_confirmation_yes).setOnClickListener(new ConfirmWithdrawalYesListener(this, dialog, autoWithdrawalSettings));
					dialog.findViewById(R.id.dialog_confirmation_no).setOnClickListener(new ConfirmWithdrawalNoListener(this, dialog));
					dialog.show();
				}
				else
					App.showToast("Nothing to commit");
			}
			break;
		case R.id.user_submit_password:
			{
				PasswordChangeController passwordSettings = App.getPasswordLoader();
				ActivityMain activity = App.getActivity();
				passwordSettings.csrfToken = App.getAccountLoader().csrfToken;
				passwordSettings.newPassword1 = ((TextView)activity.findViewById(R.id.user_current_password)).getText().toString();
				passwordSettings.newPassword2 = ((TextView)activity.findViewById(R.id.user_new_password1)).getText().toString();
				passwordSettings.newPassword3 = ((TextView)activity.findViewById(R.id.user_new_password2)).getText().toString();
				passwordSettings.email = App.getEmail();
				passwordSettings.password = App.getPassword();
				boolean modified = false;
				// Any non-empty field counts as an attempted change; all three empty gives
				// "Nothing to commit".
				modified |= passwordSettings.newPassword1.length() != 0 || passwordSettings.newPassword2.length() != 0 || passwordSettings.newPassword3.length() != 0;
				if(modified)
				{
					// The current field must equal getPassword() exactly. The new password needs at
					// least 6 characters and must equal its repeat.
					if(!passwordSettings.newPassword1.contentEquals(passwordSettings.password)) 
						App.showToast("Current password is incorrect");
					else if(passwordSettings.newPassword2.length() < 6) 
						App.showToast("New password must be at least 6 characters long");
					else if(!passwordSettings.newPassword2.contentEquals(passwordSettings.newPassword3))
						App.showToast("New passwords do not match");
					else
					{
						//confirm & commit
						TextView tv = (TextView)dialog.findViewById(R.id.dialog_confirmation_message);
						tv.setText("Commit password change now?");
						dialog.findViewById(R.id.dialog_confirmation_yes).setOnClickListener(new ConfirmPasswordYesListener(this, dialog, passwordSettings));
						dialog.findViewById(R.id.dialog_confirmation_no).setOnClickListener(new ConfirmPasswordNoListener(this, dialog));
						dialog.show();
					}
				}
				else
					App.showToast("Nothing to commit");
			}
		}
	}
}
