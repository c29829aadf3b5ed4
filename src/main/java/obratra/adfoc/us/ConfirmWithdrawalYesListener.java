/*
 * Dismisses the confirmation dialog, then calls start() on the LoginController that
 * AccountFragment.onClick filled with the new auto-withdrawal flag, so the change begins only
 * after confirmation.
 */
package obratra.adfoc.us;

import android.app.Dialog;
import android.view.View;

class ConfirmWithdrawalYesListener implements View.OnClickListener
{
	final AccountFragment fragment;
	private final Dialog dialog;
	private final LoginController settings;
	ConfirmWithdrawalYesListener(AccountFragment f, Dialog d, LoginController s)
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
