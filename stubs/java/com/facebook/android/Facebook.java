// Stand-in for the Facebook Android SDK's Facebook class: sign-in and the Graph API are not rebuilt.
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A session made with an app id. authorize completes at once and makes the session valid; request
 * prints what would be sent and answers with the JSON of the object it would have made.
 */
public class Facebook {

	private String appId;
	private String accessToken;
	private int requests = 0;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public boolean isSessionValid() {
		return accessToken != null;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		accessToken = appId + "|" + String.join(",", permissions);
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		listener.onComplete(values);
	}

	/**
	 * Nothing is pending: authorize has already completed.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public String request(String graphPath, Bundle params, String httpMethod) throws JSONException {
		StringBuilder sent = new StringBuilder(httpMethod + " " + graphPath);
		for (String key : params.keySet())
			sent.append("\n  ").append(key).append(" = ").append(params.get(key));
		System.out.println("Facebook stand-in, not sent: " + sent);
		requests++;
		return new JSONObject().put("id", appId + "_" + requests).toString();
	}

	public static interface DialogListener {
		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		public void onCancel();
	}
}
