package obratra.adfoc.us;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONException;

public class OverviewFragment extends ListFragment
{
    @Override
    public void onViewCreated (View v, Bundle b)
    {
        // Base call
        super.onViewCreated(v, b);

        // Load rows
        SharedPreferences prefs = App.getPrefs();
        if (App.rows == null)
        {
            // Parsed only when no rows are loaded. A missing or invalid value is logged and gives
            // an empty list.
            try {App.rows = new JSONArray(prefs.getString("overview", ""));}
            catch (JSONException e) {e.printStackTrace(); App.rows = new JSONArray();}
        }

        // Create adapter
        OverviewAdapter adapter = new OverviewAdapter(App.rows);
        setListAdapter(adapter);

        // Set list view parameters
        ListView listView = getListView();
        listView.setSelector(R.drawable.transparent);
        listView.setFastScrollEnabled(true);
        listView.setSmoothScrollbarEnabled(true);
        listView.setDivider(null);
        // Unlike the other lists, no scroll position is saved or restored here.
        listView.setDividerHeight(0);
    }
}
