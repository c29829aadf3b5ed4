/*
 * Closes the confirmation dialog without starting the password change; the values already copied
 * stay in the controller.
 */
package obratra.adfoc.us;

import android.app.Dialog;
import android.view.View;

class ConfirmPasswordNoListener implements View.OnClickListener
{
	final AccountFragment fragment;
	private final Dialog dialog;
	ConfirmPasswordNoListener(AccountFragment f, Dialog d)
	{
		fragment = f;
		dialog = d;
	}
	public void onClick(View v) 
	{
		dialog.dismiss();
	}
}
