// Stand-in for the Facebook Android SDK's DialogError: sign-in is not rebuilt.
package com.facebook.android;

public class DialogError extends Exception {
}
