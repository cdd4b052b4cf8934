// Stand-in for the Facebook Android SDK's FacebookError: sign-in is not rebuilt.
package com.facebook.android;

public class FacebookError extends RuntimeException {
}
