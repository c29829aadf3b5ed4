/*
 * Copies the entered credentials, the three new-password fields and the token into a new
 * PasswordChangeTask, runs it, and reports whether that task is running.
 */
package obratra.adfoc.us;

import android.os.AsyncTask;

public class PasswordChangeController {

	public String email, password, newPassword1, newPassword2, newPassword3,
			csrfToken;
	private PasswordChangeTask task;
	private boolean finished;

	public void start() {
		finished = false;
		App.navigateTo(300, 0, true);

		// A new task is made on each call because an AsyncTask executes only once.
		task = new PasswordChangeTask();
		task.email = email;
		task.password = password;
		task.newPassword1 = newPassword1;
		task.newPassword2 = newPassword2;
		task.newPassword3 = newPassword3;
		task.csrfToken = csrfToken;

		task.execute();
	}

	public boolean isRunning() {
		return task != null
				&& task.getStatus() == AsyncTask.Status.RUNNING;
	}
}
