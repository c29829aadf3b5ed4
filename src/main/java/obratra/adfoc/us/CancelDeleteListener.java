/*
 * Click handler for a cancel button: closing the dialog it was built with is its whole effect, so
 * nothing that dialog asked about is carried out.
 */
package obratra.adfoc.us;

import android.app.Dialog;
import android.view.View;

/**
 * Only dismisses the given dialog; the activity reference is kept but not used here.
 */
class CancelDeleteListener implements View.OnClickListener {
	final ActivityMain activity;
    private final Dialog dialog;

    CancelDeleteListener(ActivityMain activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    public void onClick(View v) {
    	dialog.dismiss();
    }
    
}
