// Stand-in for Google Analytics for Android's tracker: the analytics service is not rebuilt, page views are logged.
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalyticsTracker {

	private static final String TAG = "GoogleAnalyticsTracker";
	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	private String accountId;
	private boolean debug;
	private int pending = 0;

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	/**
	 * dispatchPeriod and context are ignored here, so nothing is dispatched on a timer, unlike the
	 * real tracker.
	 */
	public void start(String accountId, int dispatchPeriod, Context context) {
		this.accountId = accountId;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public void trackPageView(String page) {
		pending++;
		Log.i(TAG, accountId + " page view: " + page);
	}

	public void dispatch() {
		if (debug)
			Log.d(TAG, pending + " page views dispatched (not sent)");
		pending = 0;
	}

	public void stop() {
		accountId = null;
	}
}
