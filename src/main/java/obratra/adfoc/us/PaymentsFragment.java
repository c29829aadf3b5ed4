/*
 * Lists payments from the shared App.rows and answers the contact and request buttons. Rows are
 * parsed and sorted from preferences only when App.rows is null. onViewCreated restores the saved
 * scroll position and onPause stores it again. A payment request goes through a confirmation
 * dialog whose yes and no listeners do the work.
 */
package obratra.adfoc.us;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;

public class PaymentsFragment extends ListFragment implements View.OnClickListener
{
    @Override
    public void onViewCreated (View v, Bundle b)
    {
        super.onViewCreated(v, b);

        // Load and sort rows
        SharedPreferences prefs = App.getPrefs();
        // Existing rows are reused unsorted. Any exception while parsing the stored payments is
        // printed and replaced by an empty list.
        if (App.rows == null)
        {
            // Load from preferences
            try {App.rows = new JSONArray(prefs.getString("payments", ""));}
            catch (Exception e) {e.printStackTrace(); App.rows = new JSONArray();}

            // Apply sorting
            int sortCategory = prefs.getInt("paymentsSortCategory", -1);
            // Category 1 has no case, so it, like any value other than 0, 2 or 3, leaves the order
            // unchanged. The default of -1 means no saved sort.
            if (sortCategory > -1) {
                int order = prefs.getInt("paymentsSortOrder", 1);
                switch (sortCategory) {
                    case 0:
                        // Each sort gets 1 and the last index as its final two arguments, for
                        // example 1 and 4 for five rows. With no rows, the last index passed is
                        // -1.
                        App.sortRowsByDateInRange(order, 0, 1, App.rows.length() - 1);
                        break;
                    case 2:
                        App.sortRowsByFloatInRange(order, 0, 1, 1, App.rows.length() - 1);
                        break;
                    case 3:
                        App.sortRowsByTextInRange(order, 0, 2, 1, App.rows.length() - 1);
                        break;
                }
            }
        }

        // Create adapter
        PaymentsAdapter adapter = new PaymentsAdapter(this, App.rows);
        setListAdapter(adapter);

        // Set list view parameters
        ListView listView = getListView();
        listView.setSelector(R.drawable.transparent);
        listView.setFastScrollEnabled(true);
        listView.setSmoothScrollbarEnabled(true);
        listView.setDivider(null);
        listView.setDividerHeight(0);
        // Unlike the links list, the saved position is applied at once, without hiding or fading
        // the list.
        listView.setSelection(prefs.getInt("paymentsScrollPos", 0));
    }


    @Override
    public void onPause()
    {
        // Save scroll position
        App.getPrefsEditor().putInt("paymentsScrollPos", getListView().getFirstVisiblePosition());
        App.getPrefsEditor().commit();

        // Base call
        super.onPause();
    }


    @Override
    public void onClick (View v)
    {
        // Set up
        App.vibrate(30);

        // Handle clicks
        switch (v.getId())
        {
            // Contact button has been clicked
            case R.id.payments_template_contact:
            {
                // Opens the support page through an ACTION_VIEW intent, which the system resolves
                // to an app able to show it.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://adfoc.us/support/")));
                break;
            }

            // Request button has been clicked
            case R.id.payments_template_request:
            {
                // Create dialog to confirm payment request
                Dialog dialog = App.createDialog(R.layout.dialog_confirmation, false);
                ((TextView)dialog.findViewById(R.id.dialog_confirmation_message)).setText("Request payment now?");
                // Nothing is requested here: only the yes listener calls App.requestPayment, and
                // no just closes the dialog.
                dialog.findViewById(R.id.dialog_confirmation_yes).setOnClickListener(new PaymentRequestConfirmListener(this, dialog));
                dialog.findViewById(R.id.dialog_confirmation_no).setOnClickListener(new PaymentRequestCancelListener(this, dialog));
                dialog.show();
                break;
            }
        }
    }
}
