/*
 * Closes the confirmation dialog without starting the account update; the values already copied
 * stay in the controller.
 */
package obratra.adfoc.us;

import android.app.Dialog;
import android.view.View;

class ConfirmInfoNoListener implements View.OnClickListener
{
	final AccountFragment fragment;
	private final Dialog dialog;
	ConfirmInfoNoListener(AccountFragment f, Dialog d)
	{
		fragment = f;
		dialog = d;
	}
	public void onClick(View v) 
	{
		dialog.dismiss();
	}
}
