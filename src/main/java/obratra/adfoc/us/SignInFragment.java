/*
 * Sign-in screen that builds a forgot-password link from App's base URL and paths. Sign-in button
 * clicks go to the activity, and register button clicks go to a RegisterClickListener. The typed
 * email and password survive pauses: onPause passes both through App.getSession().encrypt into the
 * "tempEmail" and "tempPassword" preferences, and onResume passes them back through decrypt into
 * the fields.
 */
package obratra.adfoc.us;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import obratra.adfoc.us.crypto.CryptoException;

public class SignInFragment extends Fragment {

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_sign_in, container, false);
		App.setHtmlText((TextView) rootView.findViewById(R.id.tvForgotPassword), "<a href='"
			 + App.getBaseUrl() + App.getAccountPath() + App.getForgotPasswordPath() + "'>Forgot your password?</a>");
		rootView.findViewById(R.id.btnRegister).setOnClickListener(new RegisterClickListener(this));
		rootView.findViewById(R.id.btnSignIn).setOnClickListener(App.getActivity());
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		ActivityMain main = App.getActivity();
		// Both lifecycle methods find the fields through the activity and do nothing when either
		// the activity or the email field is absent.
		if (main != null) {
			EditText editEmail = (EditText) main.findViewById(R.id.editEmail);
			if (editEmail != null) {
				try {
					// A decrypt failure is only logged and leaves the field unchanged. The
					// password is still restored when the email fails, because each field has its
					// own try block.
					editEmail.setText(App.getSession().decrypt(App.getPrefs().getString("tempEmail", ""), ""));
				} catch (CryptoException e) {
					e.printStackTrace();
				}
				final EditText editPassword = (EditText) main.findViewById(R.id.editPassword);
				try {
					editPassword.setText(App.getSession().decrypt(App.getPrefs().getString("tempPassword", ""), ""));
				} catch (CryptoException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	@Override
	public void onPause()	{
		super.onPause();
		ActivityMain main = App.getActivity();
		if (main != null) {
			EditText editEmail = (EditText) main.findViewById(R.id.editEmail);
			if (editEmail != null) {
				// The password field is looked up only after the email field is found, and both
				// values go out in one commit.
				App.getPrefsEditor().putString("tempEmail", App.getSession().encrypt(editEmail.getText().toString(), ""));
				final EditText editPassword = (EditText) main.findViewById(R.id.editPassword);
				App.getPrefsEditor().putString("tempPassword", App.getSession().encrypt(editPassword.getText().toString(), ""));
				App.getPrefsEditor().commit();
			}
		}
	}
}
