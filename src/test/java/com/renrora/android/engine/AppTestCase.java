// Base of the tests: the app in Robolectric (SDK 35) against the API replacement from stubs/, started anew from its seed for each test.
package com.renrora.android.engine;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.renrora.api.Renrora;
import com.renrora.api.RenroraResponse;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowToast;

import stubs.server.ApiServer;

@RunWith(AppTestCase.Runner.class)
public abstract class AppTestCase {

	/** Robolectric, with org.apache.http from the app's httpclient rather than android-all's few legacy classes, whose SSLSocketFactory it can't use for HTTPS. */
	public static class Runner extends RobolectricTestRunner {
		public Runner(Class<?> test) throws InitializationError {
			super(test);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("org.apache.http").build();
		}
	}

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

	/** The shared lists, client and image loader, new as RenroraTabActivity leaves them, with the member's session (none for null). */
	static Renrora session(String login, String password) {
		Context context = RuntimeEnvironment.getApplication();
		new RenroraTabActivity(); // its shared item lists
		RenroraTabActivity.renrora = new Renrora(context);
		RenroraTabActivity.imageLoader = new ImageLoader(context);
		if (login != null)
			assertTrue(RenroraTabActivity.renrora.checkCredentials(login, password));
		return RenroraTabActivity.renrora;
	}

	/** Sends a request through that client: params as name, value pairs. */
	public static RenroraResponse send(Renrora r, String method, String resource, String... params) {
		Bundle b = new Bundle();
		for (int i = 0; i < params.length; i += 2)
			b.putString(params[i], params[i + 1]);
		r.setResource(resource);
		r.setParams(b);
		r.setMethod(method);
		return r.execute();
	}

	/** Sends a request through the shared client: params as name, value pairs. */
	static RenroraResponse call(String method, String resource, String... params) {
		return send(RenroraTabActivity.renrora, method, resource, params);
	}

	/** Runs the main looper until that text is the latest toast. */
	static boolean toast(String text) throws InterruptedException {
		return waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}
}
