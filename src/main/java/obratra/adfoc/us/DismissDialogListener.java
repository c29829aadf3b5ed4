/*
 * No button of the delete confirmation dialog; it only dismisses the dialog it was given, leaving
 * the row untouched.
 */
package obratra.adfoc.us;

import android.app.Dialog;
import android.view.View;

class DismissDialogListener implements View.OnClickListener
{
    final LinksFragment owner;

    private final Dialog dialog;

    DismissDialogListener (LinksFragment that, Dialog dialog) {owner = that; this.dialog = dialog;}


    @Override
    public void onClick (View v) {dialog.dismiss();}
}
