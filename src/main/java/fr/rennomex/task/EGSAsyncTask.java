package fr.rennomex.task;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Runs each task's network part in the background, then hands the task to the UI thread for its UI
 * part, one task after the other.
 */
public class EGSAsyncTask extends AsyncTask<IOTask, IOTask, Void> {

	/**
	 * The context is the EGSInstance's; each task already holds what it works with.
	 */
	public EGSAsyncTask(Context context) {
		super();
	}

	@Override
	protected Void doInBackground(IOTask... tasks) {
		for (IOTask task : tasks) {
			task.runIO();
			publishProgress(task);
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(IOTask... tasks) {
		for (IOTask task : tasks)
			task.runUI();
	}
}
