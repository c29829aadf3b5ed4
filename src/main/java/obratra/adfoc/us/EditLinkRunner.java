/*
 * Starts a link edit: switches to page 300, then copies credentials, id and new url into a new
 * EditLinkTask and executes it.
 */
package obratra.adfoc.us;

import android.os.AsyncTask;

public class EditLinkRunner {
	
	public String email;
	public String password;
	public String url;
	public String linkId;
	
	private EditLinkTask task;
	private boolean cancelled;
	
	public void start() {
		cancelled = false;
		App.navigateTo(300, 0, true);
		
		task = new EditLinkTask();
		task.email = email;
		task.password = password;
		task.linkId = linkId;
		task.url = url;

		task.execute();
	}
	
	/**
	 * cancel(true) may interrupt the worker. AsyncTask then calls onCancelled instead of
	 * onPostExecute, so going back happens here.
	 */
	public void cancel() {

		cancelled = true;
		task.cancel(true);
		App.goBack();
	}

	/**
	 * False before start is first called, and again once the task is pending or finished.
	 */
	public boolean isRunning() {
		return (task != null && task.getStatus() == AsyncTask.Status.RUNNING);
	}
}
