/*
 * Click handler for the shrink confirmation's "no" button; it closes the dialog without starting
 * the job.
 */
package obratra.adfoc.us;

import android.app.Dialog;
import android.view.View;

class ShrinkCancelListener implements View.OnClickListener {

	final ShrinkFragment owner;
	private final Dialog dialog;
	
	ShrinkCancelListener(ShrinkFragment owner, Dialog dialog) {
		this.owner = owner;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		this.dialog.dismiss();
	}
}
