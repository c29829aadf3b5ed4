/*
 * Dismisses the confirmation dialog, then calls start() on the PasswordChangeController that
 * AccountFragment.onClick filled and validated, so the change begins only after confirmation.
 */
package obratra.adfoc.us;

import android.app.Dialog;
import android.view.View;

class ConfirmPasswordYesListener implements View.OnClickListener
{
	final AccountFragment fragment;
	private final Dialog dialog;
	private final PasswordChangeController settings;
	ConfirmPasswordYesListener(AccountFragment f, Dialog d, PasswordChangeController s)
	{
		fragment = f;
		dialog = d;
		settings = s;
	}
	public void onClick(View v) 
	{
		dialog.dismiss();
		settings.start();
	}
}
