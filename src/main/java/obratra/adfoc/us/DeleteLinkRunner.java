/*
 * Starts a single-link deletion: switches to page 300, then copies credentials and the id into a
 * new DeleteLinkTask and executes it.
 */
package obratra.adfoc.us;

import android.os.AsyncTask;

public class DeleteLinkRunner {
	
	public String email;
	public String password;
	public String linkId;
	
	private DeleteLinkTask task;
	private boolean cancelled;
	
	public void start() {
		cancelled = false;
		App.navigateTo(300, 0, true);
		
		task = new DeleteLinkTask();
		task.email = email;
		task.password = password;
		task.linkId = linkId;

		task.execute();
	}

	/**
	 * False before start is first called, and again once the task is pending or finished.
	 */
	public boolean isRunning() {
		return (task != null && task.getStatus() == AsyncTask.Status.RUNNING);
	}
}
