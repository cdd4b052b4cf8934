// Stand-in for the Facebook SDK sample's BaseRequestListener: the Graph API is not rebuilt.
package com.facebook.android;

public abstract class BaseRequestListener {

	public abstract void onComplete(String response, Object state);
}
