/*
 * Dismisses the confirmation dialog, then calls start() on the UpdateAccountController that
 * AccountFragment.onClick filled and validated, so the update begins only after confirmation.
 */
package obratra.adfoc.us;

import android.app.Dialog;
import android.view.View;

class ConfirmInfoYesListener implements View.OnClickListener
{
	final AccountFragment fragment;
	private final Dialog dialog;
	private final UpdateAccountController settings;
	ConfirmInfoYesListener(AccountFragment f, Dialog d, UpdateAccountController s)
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
