/*
 * Handles the yes button of the website confirmation dialog that ActivityMain opens from the logo:
 * it closes the dialog, then starts an ACTION_VIEW intent for App's base URL through the activity
 * with request code 0.
 */
package obratra.adfoc.us;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

class VisitWebsiteListener implements View.OnClickListener
  {
  private final Dialog dialog;
  final ActivityMain activity;

  VisitWebsiteListener(ActivityMain activity, Dialog dialog)
    {
    this.activity = activity;
    this.dialog = dialog;
    }

  @Override
  public void onClick(View view)
    {
    // The confirmation closes before the browser opens on the site's base address.
    dialog.dismiss();

    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(App.getBaseUrl()));

    activity.startActivityForResult(intent, 0);
    }
  }
