// The start (not a test): runs the app in its host, Robolectric, against the API replacement from stubs/.
package com.renrora.android.engine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowTabHost;

import stubs.server.ApiServer;

/** mvn -q test -Dtest=Start: launches the manifest's launcher, waits for the Tops tab's items, prints the screen's texts and saves target/start.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		// The stub API is started on port 80 and stopped in the finally block, even when a step
		// fails.
		ApiServer.start(80);
		try {
			Context context = RuntimeEnvironment.getApplication();
			Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			// The activity class is resolved from the manifest's launch intent rather than named
			// in the code.
			Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
			View screen = activity.getWindow().getDecorView();
			// Robolectric's TabHost only keeps the tabs' specs: as Android's would, start the current tab's
			// activity in the tab content and show each tab's indicator.
			TabHost tabs = ((TabActivity) activity).getTabHost();
			ShadowTabHost host = shadowOf(tabs);
			// The current tab's intent is built as an activity of its own, and the root view of
			// its content is then moved into the tab host.
			Intent tabIntent = shadowOf(host.getCurrentTabSpec()).getContentAsIntent();
			Activity tab = Robolectric.buildActivity(Class.forName(tabIntent.getComponent().getClassName()).asSubclass(Activity.class), tabIntent).setup().get();
			ViewGroup tabContent = (ViewGroup) tab.findViewById(android.R.id.content);
			View tabView = tabContent.getChildAt(0);
			tabContent.removeView(tabView);
			((ViewGroup) activity.findViewById(android.R.id.tabcontent)).addView(tabView);
			// Reflection reads the private static TABS array of the tab activity, which gives the
			// tags in bar order.
			java.lang.reflect.Field tags = RenroraTabActivity.class.getDeclaredField("TABS");
			tags.setAccessible(true);
			for (String tag : (String[]) tags.get(null)) {
				View indicator = shadowOf(host.getSpecByTag(tag)).getIndicatorAsView();
				// A view can have only one parent, so each indicator is detached before it is
				// added to the tab bar.
				if (indicator.getParent() != null)
					((ViewGroup) indicator.getParent()).removeView(indicator);
				// A zero width with weight 1 shares the bar equally between the tabs.
				indicator.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
				((ViewGroup) activity.findViewById(android.R.id.tabs)).addView(indicator);
			}
			ListView tops = null;
			// Polls for up to 20 seconds, idling the main looper every 100 ms. It stops once the
			// Tops adapter has more rows than its headers and footers together, which means at
			// least one item. On timeout it goes on without items.
			for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(100)) {
				shadowOf(Looper.getMainLooper()).idle();
				tops = (ListView) screen.findViewById(R.id.lvTopItems);
				if (tops != null && tops.getAdapter() != null && tops.getAdapter().getCount() > tops.getHeaderViewsCount() + tops.getFooterViewsCount())
					break;
			}
			// Nothing has laid out the window, so it is measured and laid out at exactly 480 by
			// 800, the same size as the bitmap it is drawn into.
			screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			screen.layout(0, 0, 480, 800);
			printTexts(screen);
			Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			// The path is relative to the working directory, and try-with-resources closes the
			// stream even if compress fails.
			try (FileOutputStream out = new FileOutputStream("target/start.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screenshot: target/start.png");
		} finally {
			ApiServer.stop();
		}
	}

	/**
	 * Walks the tree depth-first and prints each non-empty TextView text, including subclasses
	 * such as buttons. A view that is not VISIBLE is skipped together with its whole subtree.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
