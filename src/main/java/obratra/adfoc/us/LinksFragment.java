/*
 * Shows links as a list backed by the shared App.rows array and handles clicks from its rows,
 * popups and dialogs in one onClick switch. onViewCreated builds and sorts rows only when App.rows
 * is null; otherwise it reuses them and restores the stats text that onPause saved. Editing passes
 * state between clicks through view tags: the edit button stores the dialog on the done button and
 * the row index on the text field, and the done click reads both back before asking for
 * confirmation.
 */
package obratra.adfoc.us;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;

public class LinksFragment extends ListFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
{
    /**
     * Null until onViewCreated, while onPause reads it, so the fragment relies on its view having
     * been created first.
     */
    TextView statsView = null;


    @Override
    public View onCreateView (LayoutInflater i, ViewGroup con, Bundle b)
    {
        super.onCreateView(i, con, b);
        return i.inflate(R.layout.fragment_links, con, false);
    }


    @Override
    public void onViewCreated (View v, Bundle b)
    {
        super.onViewCreated(v, b);

        // Set referencess
        statsView = (TextView)v.findViewById(R.id.link_stats);

        // Filter rows
        SharedPreferences prefs = App.getPrefs();
        // Only when no rows are shared yet are the stored links and filter passed to
        // App.filterJsonRows, along with statsView and the label suffix. The else branch instead
        // restores the stats text saved by onPause.
        if (App.rows == null)
        {
            // Filter rows
            String linksString = prefs.getString("links", "");
            String filterString = prefs.getString("linksFilter", "");
            App.filterJsonRows(linksString, 2, filterString, statsView, " Links");

            // Apply sorting
            int sortCategory = prefs.getInt("linksSortCategory", -1);
            // The default of -1 means no saved sort. Values 0, 1 and 2 pick the date, int and
            // float sorts with the saved order, which defaults to 1. Any other value leaves the
            // rows as they are.
            if (sortCategory > -1) {
                int order = prefs.getInt("linksSortOrder", 1);
                switch (sortCategory) {
                    case 0:
                        App.sortRowsByDate(order, 5);
                        break;
                    case 1:
                        App.sortRowsByInt(order, 5, 3);
                        break;
                    case 2:
                        App.sortRowsByFloat(order, 5, 4);
                        break;
                }
            }
        }
        else
        {
            // Apply stats
            statsView.setText(prefs.getString("linksStats", ""));
        }

        // Create ListAdapter
        LinksAdapter adapter = new LinksAdapter(this, App.rows);
        setListAdapter(adapter);

        // Set list view parameters
        ListView listView = getListView();
        listView.setSelector(R.drawable.transparent);
        listView.setFastScrollEnabled(true);
        listView.setSmoothScrollbarEnabled(true);
        listView.setDivider(null);
        listView.setDividerHeight(0);
        // The list stays invisible until LinksScrollRunnable, posted to run after this pass,
        // restores the saved position and fades the list in.
        listView.setVisibility(View.INVISIBLE);
        listView.post(new LinksScrollRunnable(this, listView));
    }


    @Override
    public void onPause()
    {
        // Save scroll position and stats
        App.getPrefsEditor().putInt("linksScrollPos", getListView().getFirstVisiblePosition());
        // This text is what onViewCreated shows when App.rows is still set, since filtering is
        // skipped then.
        App.getPrefsEditor().putString("linksStats", statsView.getText().toString());
        App.getPrefsEditor().commit();

        // Base call
        super.onPause();
    }


    @Override
    public void onCheckedChanged (CompoundButton v, boolean checked)
    {
        // The button's tag is cast to LinksViewHolder, whose position indexes App.rows.
        LinksViewHolder viewHolder = ((LinksViewHolder)v.getTag());
        try
        {
            JSONArray row = App.rows.getJSONArray(viewHolder.position);
            boolean isOld = false;
            // Column 10 holds the checked flag; a missing or non-boolean value counts as false.
            try {isOld = row.getBoolean(10);}
            catch (JSONException e) {}
            // Writes and vibrates only on a real change. With column 10 absent and checked true,
            // isOld is false, so it vibrates and stores true; setting true again is silent.
            if (checked != isOld)
            {
                App.vibrate(30);
                row.put(10, checked);
            }
        }
        catch (JSONException e) {e.printStackTrace();}
    }


    @Override
    public void onClick (View v)
    {
        // Set up
        App.hideKeyboard(v);
        // Every click here hides the keyboard and vibrates, including popup entries and the
        // dialog's done button.
        App.vibrate(30);
        // The edit dialog's done button carries the dialog as its tag, not a row holder.
        LinksViewHolder viewHolder = v.getTag() instanceof LinksViewHolder ? (LinksViewHolder) v.getTag() : null;

        // Handle clicks
        switch (v.getId())
        {
            // Edit button has been clicked
            case R.id.links_template_edit:
            {
                // A click whose tag isn't a row holder opens no dialog.
                if (viewHolder != null)
                {
                    // Create dialog
                    Dialog dialog = App.createDialog(R.layout.dialog_edit, true);
                    ((EditText)dialog.findViewById(R.id.edit_dialog_edit)).setText(viewHolder.longUrlView.getText());
                    ((EditText)dialog.findViewById(R.id.edit_dialog_edit)).setSelection(viewHolder.longUrlView.length());

                    // Hook up done button and remember the row
                    View view = dialog.findViewById(R.id.edit_dialog_done);
                    // The done button comes back to this onClick carrying the dialog as its tag,
                    // and the text field keeps the row index; the edit_dialog_done case reads
                    // both.
                    view.setOnClickListener(this);
                    view.setTag(dialog);
                    view = dialog.findViewById(R.id.edit_dialog_edit);
                    view.setTag(viewHolder.position);

                    // Open dialog
                    dialog.show();
                }
                break;
            }

            // Done button of the edit dialog has been clicked
            case R.id.edit_dialog_done:
            {
                Dialog dialog = (Dialog)v.getTag();
                if (dialog != null)
                {
                    // Set up components
                    EditText editText = (EditText)dialog.findViewById(R.id.edit_dialog_edit);
                    String text = editText.getText().toString();
                    Integer id = (Integer)editText.getTag();
                    // A null index skips the comparison, but the edit dialog is still closed
                    // below, as it is when the text is unchanged or the lookup throws.
                    if (id != null)
                    {
                        try
                        {
                            // Check if text has changed
                            JSONArray row = App.rows.getJSONArray(id);
                            // Column 2 is compared with the edited text, so only a change asks for
                            // confirmation. Yes goes to CommitEditListener; no just closes.
                            String oldText = row.getString(2);
                            if (!oldText.contentEquals(text))
                            {
                                // Get new dialog for confirmation
                                Dialog confirmDialog = App.createDialog(R.layout.dialog_confirmation, false);
                                ((TextView)confirmDialog.findViewById(R.id.dialog_confirmation_message)).setText("Commit changes?");
                                confirmDialog.findViewById(R.id.dialog_confirmation_yes).setOnClickListener(new CommitEditListener(this, confirmDialog, id, text));
                                confirmDialog.findViewById(R.id.dialog_confirmation_no).setOnClickListener(new CancelCommitListener(this, confirmDialog));
                                confirmDialog.show();
                            }
                        }
                        catch (Exception e) {e.printStackTrace();}
                    }

                    // Close the edit dialog
                    dialog.dismiss();
                }
                break;
            }

            // Menu button has been clicked
            case R.id.links_template_menu:
            {
                // Each popup entry gets the clicked row's holder as tag and this fragment as
                // listener, so its click returns here. If the menu button carried no holder, those
                // tags are null and the entry cases only close the popup.
                View popup = App.showPopup(R.layout.menu_links, v);
                View view = popup.findViewById(R.id.rlt_link_delete);
                view.setTag(viewHolder);
                view.setOnClickListener(this);
                view = popup.findViewById(R.id.rlt_link_share);
                view.setTag(viewHolder);
                view.setOnClickListener(this);
                view = popup.findViewById(R.id.rlt_link_copy);
                view.setTag(viewHolder);
                view.setOnClickListener(this);
                break;
            }

            // Delete link button has been clicked
            case R.id.rlt_link_delete:
            {
                // The index is fixed now; DeleteLinkListener passes it on only if yes is pressed.
                if (viewHolder != null)
                {
                    // Row of the link
                    final Integer id = viewHolder.position;

                    // Get new dialog for confirmation
                    Dialog dialog = App.createDialog(R.layout.dialog_confirmation, false);
                    ((TextView)dialog.findViewById(R.id.dialog_confirmation_message)).setText("Delete this link now?");
                    dialog.findViewById(R.id.dialog_confirmation_yes).setOnClickListener(new DeleteLinkListener(this, dialog, id));
                    dialog.findViewById(R.id.dialog_confirmation_no).setOnClickListener(new DismissDialogListener(this, dialog));
                    dialog.show();
                }
                // The popup closes whether or not a dialog was opened.
                App.dismissPopup();
                break;
            }

            // Share link button has been clicked
            case R.id.rlt_link_share:
            {
                if (viewHolder != null)
                {
                    // Create intent to share link
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Check out my new link");
                    // Column 0 is the shared text; if reading it fails, the error is printed and
                    // the chooser still opens without EXTRA_TEXT.
                    try {sendIntent.putExtra(Intent.EXTRA_TEXT, App.rows.getJSONArray(viewHolder.position.intValue()).getString(0));}
                    catch (JSONException e) {e.printStackTrace();}
                    startActivityForResult(Intent.createChooser(sendIntent, "Share link"), 0);
                }
                App.dismissPopup();
                break;
            }

            // Copy link button has been clicked
            case R.id.rlt_link_copy:
            {
                if (viewHolder != null)
                {
                    // Copy link to clip board
                    ClipboardManager clipboard = (ClipboardManager)App.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    try
                    {
                        // Copies column 0, the same value the share entry sends; a lookup failure
                        // shows the failure toast instead.
                        clipboard.setText(App.rows.getJSONArray(viewHolder.position).getString(0));
                        App.showToast("The link has been copied to the clipboard");
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                        App.showToast("Failed to copy tThe link to the clipboard");
                    }
                }
                App.dismissPopup();
                break;
            }
        }
    }
}
