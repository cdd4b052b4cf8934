/*
 * Shows the current service's icon and the app name, then closes after a fixed delay. The service
 * comes from the shared client that RenroraTabActivity hands out, and the close is a Runnable
 * posted to a Handler.
 */
package com.renrora.android.engine;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrora.api.Renrora;

/**
 * Shown over the tabs at start with the service's icon and the app's name; closes itself.
 */
public class SplashScreen extends Activity {

	/**
	 * The delay in milliseconds before finish() runs: 2000 ms, which is two seconds.
	 */
	protected static final long SPLASH_TIME = 2000;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splashscreen);

		Renrora renrora = RenroraTabActivity.getRenrora(getBaseContext());
		((ImageView) findViewById(R.id.ivSs)).setImageResource(renrora.getCurrentService().getIcon());
		((TextView) findViewById(R.id.tvSs)).setText(getString(R.string.app_name));

		// The Handler is created in onCreate on the UI thread, so run() and finish() execute on
		// that thread.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				finish();
			}
		}, SPLASH_TIME);
	}
}
