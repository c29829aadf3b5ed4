package obratra.adfoc.us;

import android.app.Dialog;
import android.view.View;

/**
 * Yes button of the commit dialog. It closes the dialog and passes the row index and edited text
 * to App.editLink.
 */
class CommitEditListener implements View.OnClickListener
{
    final LinksFragment owner;

    private final Dialog dialog;
    private final Integer id;
    private final String text;

    CommitEditListener (LinksFragment that, Dialog dialog, Integer id, String text) {owner = that; this.dialog = dialog; this.id = id; this.text = text;}


    @Override
    public void onClick (View v)
    {
        dialog.dismiss();
        App.editLink(id, text);
    }
}
