/*
 * Hosts the app's pages in one activity and turns user input into changes to the shared App state.
 * Lifecycle methods register this activity with App, detect whether the layout has a right pane
 * and let updateScreen decide which page to show. One onClick handles the action bar, the overflow
 * menu, the sort and filter dialogs and the link list actions. Dialog buttons carry their Dialog
 * in the view tag so that this same handler can reach it. Sort and filter choices are written to
 * preferences under keys picked from the display page, then App.rows is cleared and the page
 * reloaded so the new setting takes effect.
 */
package obratra.adfoc.us;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import obratra.adfoc.us.crypto.CryptoException;

public class ActivityMain extends android.support.v4.app.FragmentActivity implements View.OnClickListener
{
  /**
   * Signed-out users always land on page 100. Signed-in users keep their page unless it is 0, or
   * the pane layout just changed and the page is not 300; then they restart at page 1 with an
   * empty back stack and pending page 107 when red-flagged, 0 otherwise.
   */
  private void updateScreen()
    {
    if (!App.isValidUser())
      {
      App.navigateTo(100, 0, false);
      }
    else
      {
      if (App.getCurrentPage() == 0 || (App.isRefreshPending() && App.getCurrentPage() != 300))
        {
        App.setCurrentPage(1);
        App.setPendingPage(App.isRedFlagged() ? 107 : 0);
        App.getBackStack().clear();
        }
      App.navigateTo(App.getCurrentPage(), App.getPendingPage(), false);
      }

    // Page 300 with nothing left loading and a page to return to is left at once, as if back had
    // been pressed.
    if (App.getCurrentPage() == 300 && !App.hasPendingLoads() && !App.getBackStack().empty())
      onBackPressed();
    }

  @Override
  public void onBackPressed()
    {
    // Each press undoes only the first match: an open popup, then the sync, edit-link and
    // payment-request loaders in that order; only when none applies does App go back a page.
    if (App.isPopupShowing())
      App.dismissPopup();
    else if (App.getSyncLoader().isRunning())
      App.getSyncLoader().cancel();
    else if (App.getEditLinkLoader().isRunning())
      App.getEditLinkLoader().cancel();
    else if (App.getPaymentRequestLoader().isRunning())
      App.getPaymentRequestLoader().cancel();
    else
      App.goBack();
    }

  @Override
  public void onClick(View view)
    {
    int page;
    String filterName, sortCategoryName, sortOrderName;
    SharedPreferences.Editor editor;

    // Every click vibrates, hides the keyboard for the clicked view and closes any open popup
    // first, so choosing a row in the overflow menu also closes that menu.
    App.vibrate(30);
    editor = App.getPrefsEditor();

    App.hideKeyboard(view);
    App.dismissPopup();

    // Sort and filter settings are stored per list: display pages 103, 105, 106 and 107 each get
    // their own prefixed keys, so changing the history sort leaves the links sort as it is; any
    // other page falls back to the unprefixed keys.
    switch (App.getDisplayPage())
      {
      case 103:
        filterName = "historyFilter";
        sortCategoryName = "historySortCategory";
        sortOrderName = "historySortOrder";
        break;

      case 105:
        filterName = "linksFilter";
        sortCategoryName = "linksSortCategory";
        sortOrderName = "linksSortOrder";
        break;

      case 106:
        filterName = "referralsFilter";
        sortCategoryName = "referralsSortCategory";
        sortOrderName = "referralsSortOrder";
        break;

      case 107:
        filterName = "paymentsFilter";
        sortCategoryName = "paymentsSortCategory";
        sortOrderName = "paymentsSortOrder";
        break;
      default:
        filterName = "Filter";
        sortCategoryName = "SortCategory";
        sortOrderName = "SortOrder";
        break;
      }

    switch (view.getId())
      {
      case R.id.logo:
      {
        // With pages to go back to, the logo acts as the back button; on a root page it offers to
        // open the website instead.
        if (App.getBackStack().size() > 0)
          {
          onBackPressed();
          }
        else
          {
          final Dialog dialog = App.createDialog(R.layout.dialog_confirmation, false);

          ((TextView) dialog.findViewById(R.id.dialog_confirmation_message)).setText("Visit the adfoc.us website?");
          dialog.findViewById(R.id.dialog_confirmation_yes).setOnClickListener(new VisitWebsiteListener(this, dialog));
          dialog.findViewById(R.id.dialog_confirmation_no).setOnClickListener(new DialogDismissListener(this, dialog));
          dialog.show();
          }
        break;
      }

      case R.id.overflow_menu:
      {
        final View popup = App.showPopup(R.layout.menu, view);
        final View rltSort = popup.findViewById(R.id.rlt_sort);
        final View rltFilter = popup.findViewById(R.id.rlt_filter);
        final View rltUser = popup.findViewById(R.id.rlt_user);
        final View rltDelete = popup.findViewById(R.id.rlt_delete);
        final View rltCopy = popup.findViewById(R.id.rlt_copy);
        final View rltPaste = popup.findViewById(R.id.rlt_paste);
        final View rltClear = popup.findViewById(R.id.rlt_clear);

        // Every optional row starts hidden and is shown below according to the display page; all
        // of them use this handler, so choosing one comes back through onClick with the row's id.
        rltSort.setVisibility(View.GONE);
        rltFilter.setVisibility(View.GONE);
        rltDelete.setVisibility(View.GONE);
        rltCopy.setVisibility(View.GONE);
        rltPaste.setVisibility(View.GONE);
        rltClear.setVisibility(View.GONE);

        rltSort.setOnClickListener(this);
        rltFilter.setOnClickListener(this);
        rltPaste.setOnClickListener(this);
        rltDelete.setOnClickListener(this);
        rltCopy.setOnClickListener(this);
        rltClear.setOnClickListener(this);
        rltUser.setOnClickListener(this);

        // Pages 100 and 300 hide the user row and show no list actions; other pages show the
        // actions for the list in view, e.g. display page 105 gets sort, filter, delete and copy.
        switch (App.getCurrentPage())
          {
          case 100:
          case 300:
            rltUser.setVisibility(View.GONE);
            break;
          default:
            switch (App.getDisplayPage())
              {
              case 103:
                rltSort.setVisibility(View.VISIBLE);
                break;

              case 105:
                rltSort.setVisibility(View.VISIBLE);
                rltFilter.setVisibility(View.VISIBLE);
                rltDelete.setVisibility(View.VISIBLE);
                rltCopy.setVisibility(View.VISIBLE);
                break;

              case 106:
                rltSort.setVisibility(View.VISIBLE);
                break;

              case 107:
                rltSort.setVisibility(View.VISIBLE);
                break;

              case 104:
                rltClear.setVisibility(View.VISIBLE);
                rltPaste.setVisibility(View.VISIBLE);
                // Paste stays visible on page 104 but is disabled while the clipboard holds no
                // text.
                rltPaste.setEnabled(((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).hasText());
                break;
              }
            break;
          }
        break;
      }

      case R.id.sync_menu:
        App.sync();
        break;

      case R.id.sort_dialog_descending:
      case R.id.sort_dialog_ascending:
      {
        final Dialog dialog = (Dialog) view.getTag();
        final RadioGroup radioGroup = (RadioGroup) dialog.findViewById(R.id.sort_dialog_radio_group);

        // Ascending stores order 0 and descending 1; the stored category is the checked radio
        // button id, which rlt_sort set to the category number (0 date, 1 clicks, 2 earnings, 3
        // status).
        editor.putInt(sortOrderName, view.getId() == R.id.sort_dialog_ascending ? 0 : 1);
        editor.putInt(sortCategoryName, radioGroup.getCheckedRadioButtonId());
        editor.commit();
        dialog.dismiss();

        // Clearing App.rows makes the page rebuild and re-sort its rows from preferences when it
        // is shown again, as HistoryFragment does when the cache is null.
        App.rows = null;
        App.navigateTo(App.getCurrentPage(), App.getPendingPage(), false);

        break;
      }

      case R.id.filter_dialog_clear:
      {
        final Dialog dialog = (Dialog) view.getTag();

        // Removing the key, rather than storing an empty string, resets the filter for this list
        // only.
        editor.remove(filterName);
        editor.commit();
        dialog.dismiss();

        App.rows = null;
        App.navigateTo(App.getCurrentPage(), App.getPendingPage(), false);

        break;
      }

      case R.id.filter_dialog_done:
      {
        final Dialog dialog = (Dialog) view.getTag();
        final EditText editText = (EditText) dialog.findViewById(R.id.filter_dialog_edit);

        editor.putString(filterName, editText.getText().toString());
        editor.commit();
        dialog.dismiss();

        App.rows = null;
        App.navigateTo(App.getCurrentPage(), App.getPendingPage(), false);

        break;
      }

      case R.id.btnSignIn:
        App.setSignInCancelled(false);
        // Email and password are read from the form as typed, without trimming.
        App.signIn(((TextView) findViewById(R.id.editEmail)).getText().toString(),
            ((TextView) findViewById(R.id.editPassword)).getText().toString());
        break;

      case R.id.rlt_sort:
      {
        final Dialog dialog = App.createDialog(R.layout.dialog_sort, false);
        final RadioGroup radioGroup = (RadioGroup) dialog.findViewById(R.id.sort_dialog_radio_group);

        // Button ids are the category numbers saved under sortCategoryName, so they must match
        // what the list fragments sort on; HistoryFragment, for instance, handles 0 and 2, the two
        // options offered for page 103.
        switch (App.getDisplayPage())
          {
          case 105:
          case 106:
          {
            final RadioButton rdo_date = new RadioButton(this);

            rdo_date.setId(0);
            rdo_date.setText("Date");
            radioGroup.addView(rdo_date);

            final RadioButton rdo_earnings = new RadioButton(this);

            rdo_earnings.setId(2);
            rdo_earnings.setText("Earnings");
            radioGroup.addView(rdo_earnings);

            final RadioButton rdo_clicks = new RadioButton(this);

            rdo_clicks.setId(1);
            rdo_clicks.setText("Clicks");
            radioGroup.addView(rdo_clicks);
            break;
          }

          case 103:
          {
            final RadioButton rdo_dates = new RadioButton(this);

            rdo_dates.setId(0);
            rdo_dates.setText("Date");
            radioGroup.addView(rdo_dates);

            final RadioButton rdo_earnings = new RadioButton(this);

            rdo_earnings.setId(2);
            rdo_earnings.setText("Earnings");
            radioGroup.addView(rdo_earnings);
            break;
          }

          case 107:
          {
            final RadioButton rdo_date = new RadioButton(this);

            rdo_date.setId(0);
            rdo_date.setText("Date");
            radioGroup.addView(rdo_date);

            final RadioButton rdo_earnings = new RadioButton(this);

            rdo_earnings.setId(2);
            rdo_earnings.setText("Earnings");
            radioGroup.addView(rdo_earnings);

            final RadioButton rdo_status = new RadioButton(this);

            rdo_status.setId(3);
            rdo_status.setText("Status");
            radioGroup.addView(rdo_status);
            break;
          }
          }

        // With nothing saved, Date (id 0) is pre-checked, since every variant of the dialog has a
        // Date button.
        radioGroup.check(App.getPrefs().getInt(sortCategoryName, 0));

        final View sortDescending = dialog.findViewById(R.id.sort_dialog_descending);

        // Both buttons carry the dialog as their tag so the sort_dialog cases above can read the
        // checked category and dismiss the dialog.
        sortDescending.setOnClickListener(this);
        sortDescending.setTag(dialog);

        final View sortAscending = dialog.findViewById(R.id.sort_dialog_ascending);

        sortAscending.setOnClickListener(this);
        sortAscending.setTag(dialog);
        dialog.show();
        break;
      }

      case R.id.rlt_filter:
      {
        final Dialog dialog = App.createDialog(R.layout.dialog_filter, true);
        final EditText editText = (EditText) dialog.findViewById(R.id.filter_dialog_edit);

        editText.setText(App.getPrefs().getString(filterName, ""));  // show the current filter text

        final View btnClear = dialog.findViewById(R.id.filter_dialog_clear);

        btnClear.setOnClickListener(this);
        // The dialog tag lets the filter_dialog cases read the edit text and dismiss the dialog.
        btnClear.setTag(dialog);

        final View btnDone = dialog.findViewById(R.id.filter_dialog_done);

        btnDone.setOnClickListener(this);
        btnDone.setTag(dialog);
        dialog.show();
        break;
      }

      case R.id.rlt_user:
        App.navigateTo(100, 0, true);
        break;

      case R.id.rlt_clear:
      {
        final Dialog dialog = App.createDialog(R.layout.dialog_confirmation, false);

        ((TextView) dialog.findViewById(R.id.dialog_confirmation_message)).setText("Clear the added links?");
        dialog.findViewById(R.id.dialog_confirmation_yes).setOnClickListener(new ResetShrinkListener(this, dialog));
        dialog.findViewById(R.id.dialog_confirmation_no).setOnClickListener(new CloseDialogListener(this, dialog));
        dialog.show();
        break;
      }

      case R.id.rlt_copy:
        // Copies element 0 of every row whose element 10 is true, one per line; a row that fails
        // to parse is logged and skipped, so it is neither copied nor counted.
        final StringBuilder sb = new StringBuilder();
        int copied = 0;

        for (int x = 0; x < App.rows.length(); x++)
          {
          try
            {
            final JSONArray row = App.rows.getJSONArray(x);

            if (row.getBoolean(10))
              {
              sb.append(row.getString(0) + "\n");
              copied++;
              }
            }
          catch (JSONException e)
            {
            e.printStackTrace();
            }
          }

        if (copied == 0)
          {
          App.showToast("No links selected");
          }
        else
          {
          final ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

          clipboard.setText(sb.toString());
          App.showToast(copied + " links copied to the clipboard");
          }
        break;

      case R.id.rlt_paste:
        // Each clipboard line is trimmed and checked; a valid URL that matches element 0 of no row
        // is appended as a new row holding the URL and an empty string. New rows join App.rows at
        // once, so a URL repeated in the clipboard is added once: two lines with the same valid
        // URL give a counter of 1.
        String clipboardContent = ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).getText().toString();
        String[] clips = clipboardContent.split("\n");
        String fullUrl;
        int counter = 0;

        for (int x = 0; x < clips.length; x++)
          {
          fullUrl = clips[x].trim();

          if (App.isValidHttpUrl(fullUrl))
            {
            boolean found = false;

            for (int y = 0; y < App.rows.length(); y++)
              {
              try
                {
                if (fullUrl.contentEquals(App.rows.getJSONArray(y).getString(0)))
                  {
                  found = true;
                  }
                }
              catch (JSONException e)
                {
                e.printStackTrace();
                }

              if (found)
                break;
              }

            if (!found)
              {
              counter++;

              final JSONArray row = new JSONArray();

              row.put(fullUrl);
              row.put("");
              App.rows.put(row);
              }
            }
          }

        // The whole list, old rows included, is saved under "shrink" before the cache is cleared
        // and the page reloaded from it.
        App.getPrefsEditor().putString("shrink", App.rows.toString());
        App.getPrefsEditor().commit();
        App.rows = null;
        App.navigateTo(App.getCurrentPage(), App.getPendingPage(), false);
        App.showToast(counter + " valid URLs added");
        break;

      case R.id.rlt_delete:
        int selections = 0;
        final ArrayList<String> linkIds = new ArrayList<String>();

        // Element 1 of each row whose element 10 is true is gathered as a link id; rows that fail
        // to parse are skipped without notice.
        for (int x = 0; x < App.rows.length(); x++)
          {
          try
            {
            JSONArray row = App.rows.getJSONArray(x);

            if (row.getBoolean(10))
              {
              linkIds.add(row.getString(1));
              selections++;
              }
            }
          catch (JSONException e)
            {
            // nothing to do
            }
          }

        if (selections == 0)
          {
          App.showToast("No links selected");
          }
        else
          {
          final Dialog dialog = App.createDialog(R.layout.dialog_confirmation, false);

          ((TextView) dialog.findViewById(R.id.dialog_confirmation_message)).setText("Delete " + selections + " selected links now?");
          // Nothing is deleted here: the gathered ids go to ConfirmClickListener, which runs only
          // when the dialog's yes button is pressed.
          dialog.findViewById(R.id.dialog_confirmation_yes).setOnClickListener(new ConfirmClickListener(this, dialog, linkIds));
          dialog.findViewById(R.id.dialog_confirmation_no).setOnClickListener(new CancelDeleteListener(this, dialog));
          dialog.show();
          }
        break;

      default:
        // Other ids are menu items mapped to page numbers. In two-pane mode a page above 2 opens
        // as the pending page beside the current one, and the clicked item is disabled while its
        // siblings are enabled to mark the choice. A page of 2 or below, or any page in one-pane
        // mode, becomes the current page with no pending page.
        page = App.menuIdToPage(view.getId());

        if (page > 2)
          {
          if (App.isTwoPane())
            {
            final LinearLayout parent = (LinearLayout) view.getParent();

            for (int x = 0; x < parent.getChildCount(); x++)
              {
              parent.getChildAt(x).setEnabled(true);
              }

            view.setEnabled(false);
            App.navigateTo(App.getCurrentPage(), page, false);
            }
          else
            {
            App.navigateTo(page, 0, true);
            }
          }
        else
          {
          App.navigateTo(page, 0, true);
          }
        break;
      }
    }

  @Override
  public void onCreate(Bundle savedInstanceState)
    {
    super.onCreate(savedInstanceState);
    App.setActivity(this);
    getWindow().setFormat(PixelFormat.RGBA_8888);
    setContentView(R.layout.activity_main);
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

    // Two-pane mode is read from the layout just inflated, and the refresh flag is set only when
    // it differs from the mode stored in App, e.g. one-pane before and two-pane now gives false ^
    // true = true, while rebuilding the same layout gives false.
    boolean previousTwoPane = App.isTwoPane();

    App.setTwoPane(findViewById(R.id.right_pane) != null);
    App.setRefreshPending(App.isTwoPane() ^ previousTwoPane);

    final SharedPreferences prefs = App.getPrefs();

    if (savedInstanceState == null) // fresh start, no saved state to restore
      {
      // Stored credentials are decrypted only for a user marked valid; otherwise email and
      // password start empty.
      App.setValidUser(prefs.getBoolean("validUser", false));

      if (App.isValidUser())
        {
        try
          {
          App.setEmail(App.getSession().decrypt(prefs.getString("email", ""), ""));
          App.setPassword(App.getSession().decrypt(prefs.getString("password", ""), ""));
          App.setRedFlagged(prefs.getBoolean("redFlag", false));
          }
        catch (CryptoException e)
          {
          // Credentials that cannot be decrypted fall back to the signed-out state with an empty
          // email and password.
          e.printStackTrace();
          App.setValidUser(false);
          App.setEmail("");
          App.setPassword("");
          }
        }
      else
        {
        App.setEmail("");
        App.setPassword("");
        }

      // clear the stored scroll positions and the links filter
      final SharedPreferences.Editor editor = App.getPrefsEditor();

      // Only linksFilter is reset on a fresh start; the other lists' filters and all sort settings
      // are kept.
      editor.remove("ratesScrollPos");
      editor.remove("faqScrollPos");
      editor.remove("privacyScrollPos");
      editor.remove("termsScrollPos");
      editor.remove("linksFilter");
      editor.remove("linksScrollPos");
      editor.remove("historyScrollPos");
      editor.remove("paymentsScrollPos");
      editor.remove("accountScrollPos");
      editor.remove("newsScrollPos");
      editor.commit();
      }

    // After a pane layout change, updateScreen is left to onResume, which runs it while the flag
    // is still set.
    if (!App.isRefreshPending())
      {
      updateScreen();
      }

    // Long clicks are turned off on the three action bar views so that only plain clicks reach
    // onClick.
    findViewById(R.id.logo).setLongClickable(false);
    findViewById(R.id.logo).setOnClickListener(this);
    findViewById(R.id.overflow_menu).setLongClickable(false);
    findViewById(R.id.overflow_menu).setOnClickListener(this);
    findViewById(R.id.sync_menu).setLongClickable(false);
    findViewById(R.id.sync_menu).setOnClickListener(this);
    }

  @Override
  public void onDestroy()
    {
    super.onDestroy();
    }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event)
    {
    // The hardware menu key opens the overflow menu only while the action bar is visible, and it
    // is consumed either way, so the superclass never receives it.
    if (keyCode == KeyEvent.KEYCODE_MENU)
      {
      if (findViewById(R.id.actionbar).getVisibility() == View.VISIBLE)
        onClick(findViewById(R.id.overflow_menu));

      return true;
      }

    return super.onKeyUp(keyCode, event);
    }

  @Override
  public void onPause()
    {
    // The refresh flag lasts only until the first pause, so only the resume right after a pane
    // switch runs updateScreen from onResume.
    App.setRefreshPending(false);
    // App holds no activity from here until onResume registers one again.
    App.setActivity(null);
    super.onPause();
    }

  @Override
  public void onRestoreInstanceState(Bundle savedInstanceState)
    {
    super.onRestoreInstanceState(savedInstanceState);
    // Restores the busy status text saved by onSaveInstanceState; a layout without tvBusyStatus
    // skips it.
    View view = findViewById(R.id.tvBusyStatus);

    if (view != null)
      ((TextView) view).setText(savedInstanceState.getString("busyStatus"));
    }

  @Override
  public void onResume()
    {
    // The activity is registered with App before updateScreen runs.
    App.setActivity(this);

    if (App.isRefreshPending())
      updateScreen();

    super.onResume();
    }

  @Override
  public void onSaveInstanceState(Bundle outState)
    {
    super.onSaveInstanceState(outState);
    // The text is saved only when the current layout has the busy status view.
    final TextView dialogProgressMessage = ((TextView) findViewById(R.id.tvBusyStatus));

    if (dialogProgressMessage != null)
      outState.putString("busyStatus", dialogProgressMessage.getText().toString()); // save the dialog message due to configuration change
    }
  }
