/*
 * Builds an EGSView or EGSDialog for an activity, starts a content task for it, and returns the
 * container once the task is handed to EGSAsyncTask. All tasks share one RennoMexWebServiceIO
 * created in the constructor, and each EGSAsyncTask is built from the same context. Each overload
 * without coordinates delegates with null latitude and longitude, and coordinates are passed on
 * only when both are non-null. Logging goes through a static debug switch shared by all instances.
 */
package fr.rennomex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;

import fr.rennomex.dialog.EGSDialog;
import fr.rennomex.io.RennoMexWebServiceIO;
import fr.rennomex.task.ContentTask;
import fr.rennomex.task.DialogContentTask;
import fr.rennomex.task.EGSAsyncTask;
import fr.rennomex.view.EGSView;

public class EGSInstance {

	protected Context context;
	protected RennoMexWebServiceIO webservice;
	private static String LOGDEBUG = "EGSMEDIASDK";
	private static boolean debug = false;
	
	public EGSInstance(Context context) throws NullPointerException{
		// The context is required because the web service and every task are built from it.
		if(context == null)
			throw new NullPointerException();
		
		this.context = context;
		webservice = new RennoMexWebServiceIO(context);
	}
	
	/**
	 * Synchronized on the instance, like the other entry points, so concurrent calls start their
	 * tasks one at a time.
	 */
	public synchronized View getView(Activity activity, int pid, int sid){
		return getView(activity, pid, sid, null, null);
	}
	
	public synchronized View getView(Activity activity, int pid, int sid, Double latitude, Double longitude){
		
		EGSView egsview = null;
		
		// With a null activity nothing is created or started, null is returned, and a debug
		// message is logged.
		if(activity != null){
			
			// A single coordinate on its own is ignored, and the request goes out without
			// location.
			if(latitude != null && longitude != null){
				
				egsview = new EGSView(activity, this, null);
				ContentTask contentTask = new ContentTask(webservice, egsview, pid , sid , latitude , longitude);
				new EGSAsyncTask(getContext()).execute(contentTask);
					
			}else{
				egsview = new EGSView(activity, this, null);
				ContentTask contentTask = new ContentTask(webservice, egsview, pid , sid );
				new EGSAsyncTask(getContext()).execute(contentTask);
			}
		}
		else
			log("getView ==> Activity is null for pid :"+pid+" sid :"+sid);
		
		return egsview;
	}
	
	public synchronized Dialog getDialog(Activity activity, int pid, int sid)
	{
		return getDialog(activity, pid, sid, null, null);
	}
	
	public synchronized Dialog getDialog(Activity activity, int pid, int sid, Double latitude, Double longitude)
	{
		EGSDialog dialog = null;
		if(activity != null)
		{
			if(latitude != null && longitude != null)
			{
				dialog = new EGSDialog(activity, this);
				DialogContentTask contenuTask = new DialogContentTask(webservice, dialog, pid, sid, latitude, longitude );
				new EGSAsyncTask(getContext()).execute(contenuTask);
			}
			else
			{
				dialog = new EGSDialog(activity, this);
				DialogContentTask contenuTask = new DialogContentTask(webservice, dialog, pid, sid);
				new EGSAsyncTask(getContext()).execute(contenuTask);
			}
		}
		else
			log("getDialog ==> Activity is null for pid :"+pid+" sid :"+sid);
		return dialog;
	}
	
	
	/**
	 * Same flow as getDialog, but the task gets a true flag and the dialog is not returned, so the
	 * caller keeps no handle to it.
	 */
	public synchronized void startInterstitial(Activity activity, int pid, int sid)
	{
		startInterstitial(activity, pid, sid, null, null);
	}
	
	public synchronized void startInterstitial(Activity activity, int pid, int sid, Double latitude, Double longitude)
	{
		if(activity != null)
		{
			if(latitude != null && longitude != null)
			{
				EGSDialog dialog = new EGSDialog(activity, this);
				DialogContentTask contenuTask = new DialogContentTask(webservice, dialog, pid, sid, latitude, longitude, true);
				new EGSAsyncTask(getContext()).execute(contenuTask);
			}
			else
			{
				EGSDialog dialog = new EGSDialog(activity, this);
				DialogContentTask contenuTask = new DialogContentTask(webservice, dialog, pid, sid, true);
				new EGSAsyncTask(getContext()).execute(contenuTask);
			}
		}
		else
			log("startInterstitial ==> Activity is null for pid :"+pid+" sid :"+sid);
	}

	public Context getContext(){
		return context;
	}
	
	/**
	 * Define if logger must display debug messages (on Logcat).
	 */
	public static void setDebug(boolean d)
	{
		debug = d;
	}

	/**
	 * Log a message to Logcat.
	 */
	public static void log(String msg)
	{
		// Messages are dropped unless setDebug(true) was called; the switch is static, so it
		// applies to every instance.
		if(EGSInstance.debug)
			Log.v(LOGDEBUG, msg);
	}

}
