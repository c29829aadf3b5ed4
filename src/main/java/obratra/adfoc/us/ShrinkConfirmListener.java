/*
 * Click handler for the shrink confirmation's "yes" button. It closes the dialog first and then
 * starts the ShrinkController job whose fields ShrinkFragment filled in.
 */
package obratra.adfoc.us;

import android.app.Dialog;
import android.view.View;

class ShrinkConfirmListener implements View.OnClickListener {

	final ShrinkFragment owner;
	private final Dialog dialog;
	private final ShrinkController job;
	
	ShrinkConfirmListener(ShrinkFragment owner, Dialog dialog, ShrinkController job) {
		this.owner = owner;
		this.dialog = dialog;
		this.job = job;
	}

	@Override
	public void onClick(View v) {
		this.dialog.dismiss();
		this.job.start();
	}
}
