package fr.rennomex.task;

/**
 * A unit of work run by EGSAsyncTask: its network part off the UI thread, then its UI part on it.
 */
public interface IOTask {

	public void runIO();

	public void runUI();
}
