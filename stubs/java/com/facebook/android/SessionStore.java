// Stand-in for the Facebook SDK sample's SessionStore: keeps the stand-in session's token in SharedPreferences.
package com.facebook.android;

import android.content.Context;

public class SessionStore {

	private static final String KEY = "facebook-session";

	public static boolean save(Facebook session, Context context) {
		return context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit()
				.putString("access_token", session.getAccessToken()).commit();
	}

	public static void clear(Context context) {
		context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit().clear().commit();
	}
}
