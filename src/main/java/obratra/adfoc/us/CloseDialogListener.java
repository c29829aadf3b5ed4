/*
 * Click handler that dismisses the dialog handed to its constructor and does nothing else; it also
 * keeps the activity passed with it.
 */
package obratra.adfoc.us;

import android.app.Dialog;
import android.view.View;

class CloseDialogListener implements View.OnClickListener {
	final ActivityMain activity;
    private final Dialog dialog;

    CloseDialogListener(ActivityMain activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    public void onClick(View v) {
    	dialog.dismiss();
    }
}
