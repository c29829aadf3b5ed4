/*
 * Screen that keeps a list of URLs to shrink in App.rows, a JSON array of [url, last error] rows
 * saved as the "shrink" preference. onCreateView loads it when App.rows is null and builds one row
 * view per entry, each tagged with its index. In onClick, add, edit and delete commit the changed
 * array, set App.rows to null and call App.navigateTo with the current page. Submit passes the
 * rows to a ShrinkController after a confirmation dialog. onPause saves the typed URL and the
 * scroll position, which onCreateView and ShrinkScrollRestorer restore.
 */
package obratra.adfoc.us;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;

public class ShrinkFragment extends Fragment implements View.OnClickListener {
	
	private View rootView;
	
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		this.rootView = inflater.inflate(R.layout.fragment_shrink, container, false);
		final SharedPreferences prefs = App.getPrefs();
		EditText shrinkUrlEdit = (EditText) this.rootView.findViewById(R.id.shrink_url_edit);
		String shrinkText = prefs.getString("shrinkText", "http://");
		if (shrinkText.length() == 0)
			shrinkText = "http://";
		shrinkUrlEdit.setText(shrinkText);
		shrinkUrlEdit.setSelection(shrinkUrlEdit.length());
		// App.rows is shared state and is parsed only when it is null, which add, edit and delete
		// force. A missing or malformed saved string makes the JSONArray constructor throw, and
		// the list then starts empty.
		if (App.rows == null)
			try {
				App.rows = new JSONArray(prefs.getString("shrink", ""));
			} catch (JSONException e) {
				e.printStackTrace();
				App.rows = new JSONArray();
			}
		ViewGroup shrinkContainer = (LinearLayout) this.rootView.findViewById(R.id.shrink_container);
		this.rootView.findViewById(R.id.shrink_add).setOnClickListener(this);
		this.rootView.findViewById(R.id.shrink_submit).setOnClickListener(this);
		// Rows are added from last to first, so the most recently added URL appears on top. Each
		// row view's tag holds its index in App.rows, and edit and delete depend on that index.
		for (int i = App.rows.length() - 1; i > -1; i--)
			try {
				JSONArray row = App.rows.getJSONArray(i);
				View shrinkTemplate = inflater.inflate(R.layout.list_item_shrink, null);
				shrinkTemplate.setTag(i);
				TextView shrinkTemplateUrl = (TextView) shrinkTemplate.findViewById(R.id.shrink_template_url);
				shrinkTemplateUrl.setOnClickListener(this);
				// The URL view and the delete button both carry the row view as their tag, so
				// onClick can reach the row index through it.
				shrinkTemplateUrl.setTag(shrinkTemplate);
				shrinkTemplateUrl.setText(row.getString(0));
				// Element 1 holds the last error text. A non-empty value is shown after "Last
				// error: ", and an empty one hides the error view.
				if (row.getString(1).length() > 0)
					App.setHtmlText((TextView) shrinkTemplate.findViewById(R.id.shrink_template_error),
						"Last error: " + row.getString(1));
				else
					shrinkTemplate.findViewById(R.id.shrink_template_error).setVisibility(View.GONE);
				View shrinkTemplateDelete = shrinkTemplate.findViewById(R.id.shrink_template_delete);
				shrinkTemplateDelete.setOnClickListener(this);
				shrinkTemplateDelete.setTag(shrinkTemplate);
				shrinkContainer.addView(shrinkTemplate);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		final ScrollView scrollView = (ScrollView) this.rootView;
		// The view starts invisible. ShrinkScrollRestorer, posted to the view's queue, scrolls it
		// to the saved spot and then fades it in, so the jump from the top is not seen.
		scrollView.setVisibility(View.INVISIBLE);
		scrollView.post(new ShrinkScrollRestorer(this, scrollView));
		return this.rootView;
	}
	
	@Override
	public void onPause() {
		ScrollView scrollView = (ScrollView) this.rootView;
		// scroll position is stored as a fraction of the view height
		App.getPrefsEditor().putFloat("shrinkScrollPos", ((float) scrollView.getScrollY()) / ((float) scrollView.getHeight()));
		App.getPrefsEditor().putString("shrinkText", ((TextView) this.rootView.findViewById(R.id.shrink_url_edit)).getText().toString());
		// A single commit writes both values before super.onPause runs.
		App.getPrefsEditor().commit();
		super.onPause();
	}
	
	@Override
	public void onClick(View v) {
		// Every click first hides the keyboard and gives a short vibration, whichever view was
		// pressed.
		App.hideKeyboard(v); 
		App.vibrate(30);
		String url;
		TextView editText;
		switch (v.getId()) {
		case R.id.edit_dialog_done:
			// The done button's tag holds its dialog, and the edit field's tag holds the row
			// index; both are set in the shrink_template_url case.
			Dialog editDialog = (Dialog) v.getTag();
			if (editDialog == null)
				return;
			editText = (EditText) editDialog.findViewById(R.id.edit_dialog_edit);
			url = editText.getText().toString();
			Integer position = (Integer) editText.getTag();
			if (position != null) {
				try {
					JSONArray row = App.rows.getJSONArray(position);
					// Nothing is saved when the text is unchanged. A changed value must pass
					// App.isValidHttpUrl; otherwise a toast is shown and the early return leaves
					// the dialog open.
					if (!row.getString(0).contentEquals(url)) {
						if (!App.isValidHttpUrl(url)) {
							App.showToast("Please enter a properly formatted URL");
							return;
						}
						row.put(0, url);
						App.getPrefsEditor().putString("shrink", App.rows.toString());
						App.getPrefsEditor().commit();
						// Clearing App.rows makes the next onCreateView reload the list from the
						// string just committed.
						App.rows = null;
						App.navigateTo(App.getCurrentPage(), App.getPendingPage(), false);
					}
				} catch (Exception e) {
					e.printStackTrace();
					App.showToast("An error occurred while editing the item");
				}
			}
			editDialog.dismiss();
			break;
		case R.id.shrink_add:
			editText = (TextView) this.rootView.findViewById(R.id.shrink_url_edit);
			url = editText.getText().toString();
			if (!App.isValidHttpUrl(url)) {
				App.showToast("Please enter a properly formatted URL");
				return;
			}
			// Duplicates are rejected by exact string comparison, so a trailing slash or a case
			// difference makes two URLs count as separate entries.
			for (int i = 0; i < App.rows.length(); i++)
				try {
					if (url.contentEquals(App.rows.getJSONArray(i).getString(0))) {
						App.showToast("URL is already in the list");
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			// A new row starts as [url, ""], where the empty string means no last error. It goes
			// to the end of the array, which puts it on top of the screen.
			JSONArray row = new JSONArray();
			row.put(url);
			row.put("");
			App.rows.put(row);
			App.getPrefsEditor().putString("shrink", App.rows.toString());
			App.getPrefsEditor().commit();
			editText.setText("http://");
			App.rows = null;
			App.navigateTo(App.getCurrentPage(), App.getPendingPage(), false);
			break;
		case R.id.shrink_submit:
			// Submitting an empty list stops here, before a dialog or job is created.
			if (App.rows.length() == 0) {
				App.showToast("Add some links first");
				return;
			}
			// The job gets the stored credentials and a reference to the live App.rows array. It
			// only starts if the user taps "yes" in the dialog below.
			final ShrinkController job = App.getShrinkLoader();
			job.email = App.getEmail();
			job.password = App.getPassword();
			job.urls = App.rows;
			final Dialog dialog = App.createDialog(R.layout.dialog_confirmation, false);
			((TextView) dialog.findViewById(R.id.dialog_confirmation_message)).setText("Shrink the added links now?");
			dialog.findViewById(R.id.dialog_confirmation_yes).setOnClickListener(new ShrinkConfirmListener(this, dialog, job));
			dialog.findViewById(R.id.dialog_confirmation_no).setOnClickListener(new ShrinkCancelListener(this, dialog));
			dialog.show();
			break;
		case R.id.shrink_template_url:
			// The URL view's tag is its row view, and that row view's tag is the index handed on
			// to the edit field.
			View shrinkTemplate = (View) v.getTag();
			if (shrinkTemplate == null)
				return;
			Dialog editUrlDialog = App.createDialog(R.layout.dialog_edit, true);
			TextView urlView = (TextView) v;
			((EditText) editUrlDialog.findViewById(R.id.edit_dialog_edit)).setText(urlView.getText());
			((EditText) editUrlDialog.findViewById(R.id.edit_dialog_edit)).setSelection(urlView.length());
			View done = editUrlDialog.findViewById(R.id.edit_dialog_done);
			// The done button reuses this fragment as listener and reaches the edit_dialog_done
			// case above.
			done.setOnClickListener(this);
			done.setTag(editUrlDialog);
			editUrlDialog.findViewById(R.id.edit_dialog_edit).setTag(shrinkTemplate.getTag());
			editUrlDialog.show();
			break;
		case R.id.shrink_template_delete:
			shrinkTemplate = (View) v.getTag();
			position = (Integer) shrinkTemplate.getTag();
			// Delete copies every row except the tagged index into a new array and saves that
			// array. For index 1 of three rows, rows 0 and 2 remain, and the reload gives them the
			// indices 0 and 1.
			JSONArray remainingRows = new JSONArray();
			try {
				for (int i = 0; i < App.rows.length(); i++)
					if (i != position)
						remainingRows.put(App.rows.get(i));			
			} catch (JSONException e) {
				e.printStackTrace();
				App.showToast("An error occurred while deleting the item");
				return;
			}
			App.getPrefsEditor().putString("shrink", remainingRows.toString());
			App.getPrefsEditor().commit();
			App.rows = null;
			App.navigateTo(App.getCurrentPage(), App.getPendingPage(), false);
			break;
		}
	}
}
