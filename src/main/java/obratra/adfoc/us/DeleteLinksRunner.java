/*
 * Starts a batch deletion: switches to page 300, then hands the credentials and the id list to a
 * new DeleteLinksTask and executes it.
 */
package obratra.adfoc.us;

import android.os.AsyncTask;

import java.util.ArrayList;

public class DeleteLinksRunner {
	
	public String email;
	public String password;
	ArrayList<String> linkIds=null;
	
	private DeleteLinksTask task;
	private boolean cancelled;
	
	public void start() {
		cancelled = false;
		App.navigateTo(300, 0, true);
		
		task = new DeleteLinksTask();
		task.email = email;
		task.password = password;
		task.linkIds = linkIds;

		task.execute();
	}

	/**
	 * False before start is first called, and again once the task is pending or finished.
	 */
	public boolean isRunning() {
		return (task != null && task.getStatus() == AsyncTask.Status.RUNNING);
	}
}
