/*
 * Lists referrals from the shared App.rows under a count header, parsing and sorting the stored
 * referrals only when App.rows is null. The header is recomputed from the row count on every view
 * creation. The scroll position is restored in onViewCreated and saved in onPause.
 */
package obratra.adfoc.us;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;

public class ReferralsFragment extends ListFragment
{
    TextView statsView = null;


    @Override
    public View onCreateView (LayoutInflater i, ViewGroup con, Bundle b)
    {
        super.onCreateView(i, con, b);
        // The base view is discarded for this layout. ListFragment needs a custom layout to
        // contain a ListView with id android.R.id.list for getListView to work.
        return i.inflate(R.layout.fragment_referrals, con, false);
    }


    @Override
    public void onViewCreated (View v, Bundle b)
    {
        super.onViewCreated(v, b);

        // Set reference
        statsView = (TextView)v.findViewById(R.id.referrals_stats);

        // Load and sort rows
        SharedPreferences prefs = App.getPrefs();
        // Existing rows are reused unsorted, and a parse failure is printed and gives an empty
        // list. Either way the header counts them, so 12 rows read "12 Referrals".
        if (App.rows == null)
        {
            // Load from preferences
            try {App.rows = new JSONArray(prefs.getString("referrals", ""));}
            catch (Exception e) {e.printStackTrace(); App.rows = new JSONArray();}

            // Apply sorting
            int sortCategory = prefs.getInt("referralsSortCategory", -1);
            // Categories 0, 1 and 2 choose the date, int and float sorts with the saved order,
            // which defaults to 1. The default of -1, or any other value, skips sorting.
            if (sortCategory > -1) {
                int order = prefs.getInt("referralsSortOrder", 1);
                switch (sortCategory) {
                    case 0:
                        App.sortRowsByDate(order, 3);
                        break;
                    case 1:
                        App.sortRowsByInt(order, 3, 1);
                        break;
                    case 2:
                        App.sortRowsByFloat(order, 3, 2);
                        break;
                }
            }
        }

        // Set stats
        statsView.setText(String.format("%d Referrals", App.rows.length()));

        // Create adapter
        ReferralsAdapter adapter = new ReferralsAdapter(this, App.rows);
        setListAdapter(adapter);

        // Set list view parameters
        ListView listView = getListView();
        listView.setSelector(R.drawable.transparent);
        listView.setFastScrollEnabled(true);
        listView.setSmoothScrollbarEnabled(true);
        listView.setDivider(null);
        listView.setDividerHeight(0);
        listView.setSelection(prefs.getInt("referralsScrollPos", 0));
    }


    @Override
    public void onPause()
    {
        // Save scroll position
        App.getPrefsEditor().putInt("referralsScrollPos", getListView().getFirstVisiblePosition());
        App.getPrefsEditor().commit();

        // Base call
        super.onPause();
    }
}
