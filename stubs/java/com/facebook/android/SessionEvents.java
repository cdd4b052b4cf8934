// Stand-in for the Facebook SDK sample's SessionEvents: sign-in is not rebuilt, login outcomes are logged.
package com.facebook.android;

import android.util.Log;

public class SessionEvents {

	private static final String TAG = "SessionEvents";

	public static void onLoginSuccess() {
		Log.d(TAG, "login success");
	}

	public static void onLoginError(String error) {
		Log.d(TAG, "login error: " + error);
	}

	public static interface AuthListener {
		public void onAuthSucceed();

		public void onAuthFail(String error);
	}

	public static interface LogoutListener {
		public void onLogoutBegin();

		public void onLogoutFinish();
	}
}
