/*
 * Click handler that closes the single dialog passed to its constructor each time the view it is
 * attached to is clicked.
 */
package obratra.adfoc.us;

import android.app.Dialog;
import android.view.View;

class DialogDismissListener implements View.OnClickListener {

	final ActivityMain main;
	private final Dialog dialog;
	
	DialogDismissListener(ActivityMain main, Dialog dialog) {
		this.main = main;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		this.dialog.dismiss();
	}
}
