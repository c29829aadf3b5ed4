package obratra.adfoc.us;

import android.app.Dialog;
import android.view.View;

/**
 * Yes button of the delete dialog. It closes the dialog, then passes the row index to
 * App.deleteLink.
 */
class DeleteLinkListener implements View.OnClickListener
{
    final LinksFragment owner;

    private final Dialog dialog;
    private final Integer id;

    DeleteLinkListener (LinksFragment that, Dialog dialog, Integer id) {owner = that; this.dialog = dialog; this.id = id;}


    @Override
    public void onClick (View v)
    {
        dialog.dismiss();
        App.deleteLink(id);
    }
}
