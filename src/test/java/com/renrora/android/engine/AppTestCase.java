// Base of the tests: the app in Robolectric (SDK 35) against the API replacement from stubs/, started anew from its seed for each test.
package com.renrora.android.engine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	@Before
	public void startServer() throws Exception {
		ApiServer.stop();
		ApiServer.start(80);
	}

	@After
	public void stopServer() {
		ApiServer.stop();
	}

	/** Runs the main looper (and so the AsyncTasks' results) until the condition holds, 10 s at most. */
	public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return true;
		}
		return false;
	}

	/** Creates, starts and resumes the activity with the intent's extras. */
	public static <T extends Activity> T open(Class<T> activity, Intent intent) {
		if (intent == null)
			intent = new Intent();
		intent.setClass(RuntimeEnvironment.getApplication(), activity);
		return Robolectric.buildActivity(activity, intent).setup().get();
	}
}
