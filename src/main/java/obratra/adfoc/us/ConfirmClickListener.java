package obratra.adfoc.us;

import android.app.Dialog;
import android.view.View;

import java.util.ArrayList;

class ConfirmClickListener implements View.OnClickListener {
	final ActivityMain activity;
	private final Dialog dialog;
	private final ArrayList<String> linkIds;

	ConfirmClickListener(ActivityMain activity_, Dialog dialog_, ArrayList<String> linkIds_) {
		activity = activity_;
		dialog = dialog_;
		this.linkIds = linkIds_;
	}

	/**
	 * Uses App's email and password as credentials. The selected list is handed over as the same
	 * object, not a copy.
	 */
	@Override
	public void onClick(View v) {
		dialog.dismiss();
		App.getDeleteLinksLoader().email = App.getEmail();
		App.getDeleteLinksLoader().password = App.getPassword();
		App.getDeleteLinksLoader().linkIds = linkIds;
		App.getDeleteLinksLoader().start();
	}
}
