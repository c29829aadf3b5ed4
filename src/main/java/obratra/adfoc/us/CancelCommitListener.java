/*
 * No button of the commit confirmation dialog; it only closes that dialog, so the edited text is
 * never applied.
 */
package obratra.adfoc.us;

import android.app.Dialog;
import android.view.View;

class CancelCommitListener implements View.OnClickListener
{
    final LinksFragment owner;

    private final Dialog dialog;

    CancelCommitListener (LinksFragment that, Dialog dialog) {owner = that; this.dialog = dialog;}


    @Override
    public void onClick (View v) {dialog.dismiss();}
}
