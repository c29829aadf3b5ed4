/*
 * Holds the sign-in details and link list for one shrink run. start switches to page 300 and
 * copies them into a new ShrinkLinksTask before executing it, so the fields must be set first.
 */
package obratra.adfoc.us;

import android.os.AsyncTask;

import org.json.JSONArray;

public class ShrinkController {
	
	public String email, password; //for signing in
	public JSONArray urls;
	private ShrinkLinksTask shrinkTask;
	private boolean cancelled;
	
	public void start() {
		cancelled = false;
		App.navigateTo(300, 0, true);
		shrinkTask = new ShrinkLinksTask();
		shrinkTask.email = email;
		shrinkTask.password = password;
		shrinkTask.urls = urls;
		shrinkTask.execute();
	}
	
	public boolean isRunning() {
		// True only while the task's status is RUNNING, so false before start and once it has
		// finished.
		if (shrinkTask != null && shrinkTask.getStatus() == AsyncTask.Status.RUNNING) {
			return true;
		} else {
			return false;
		}
	}
	
}
