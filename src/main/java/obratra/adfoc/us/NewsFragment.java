package obratra.adfoc.us;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONException;

public class NewsFragment extends ListFragment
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
            try {App.rows = new JSONArray(prefs.getString("news", ""));}
            catch (JSONException e) {e.printStackTrace(); App.rows = new JSONArray();}
        }

        // Create adapter
        NewsAdapter adapter = new NewsAdapter(App.rows);
        setListAdapter(adapter);

        // Set list view parameters
        ListView listView = getListView();
        listView.setSelector(R.drawable.transparent);
        listView.setFastScrollEnabled(true);
        listView.setSmoothScrollbarEnabled(true);
        listView.setDivider(null);
        listView.setDividerHeight(0);
        // The saved position is restored at once, without the delayed fade-in that LinksFragment
        // uses.
        listView.setSelection(prefs.getInt("newsScrollPos", 0));
    }


    /**
     * Stores the first visible row and commits before the base call.
     */
    @Override
    public void onPause()
    {
        // Save scroll position
        App.getPrefsEditor().putInt("newsScrollPos", getListView().getFirstVisiblePosition());
        App.getPrefsEditor().commit();

        // Base call
        super.onPause();
    }
}
