package obratra.adfoc.us;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import org.json.JSONArray;

public class HistoryFragment extends android.support.v4.app.ListFragment
  {
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
    {
    super.onViewCreated(view, savedInstanceState);

    int sortCategory, sortOrder;
    final SharedPreferences prefs = App.getPrefs();

    // Rows are reloaded and sorted only when the cache is empty, as after a sort or filter change;
    // a parse failure gives an empty list.
    if (App.rows == null)
      {
      try
        {
        App.rows = new JSONArray(prefs.getString("history", ""));
        }
      catch (final Exception e)
        {
        e.printStackTrace();
        App.rows = new JSONArray();
        }

      // -1 means no sort saved; 0 and 2 match the Date and Earnings ids of the sort dialog, and
      // order 1 is descending.
      if ((sortCategory = prefs.getInt("historySortCategory", -1)) > -1)
        {
        sortOrder = prefs.getInt("historySortOrder", 1);

        switch (sortCategory)
          {
          case 0:
            App.sortRowsByDate(sortOrder, 0);
            break;

          case 2:
            App.sortRowsByFloat(sortOrder, 0, 1);
            break;
          }
        }
      }

    // set the list adapter
    setListAdapter(new HistoryAdapter(this, App.rows));

    // get a reference to the list view
    final ListView listView = getListView();

    listView.setSelector(R.drawable.transparent);
    listView.setFastScrollEnabled(true);
    listView.setSmoothScrollbarEnabled(true);
    listView.setDivider(null);
    listView.setDividerHeight(0);
    listView.setSelection(prefs.getInt("historyScrollPos", 0)); // restore the scroll position
    }

  @Override
  public void onPause()
    {
    // Restored by setSelection above; a fresh app start clears it.
    App.getPrefsEditor().putInt("historyScrollPos", getListView().getFirstVisiblePosition());
    App.getPrefsEditor().commit();

    super.onPause();
    }
  }
