/*
 * Tests what a start of the tab activity does, depending on the saved session, the launch intent
 * and the start count. Before each test, newProcess clears the tab activity's statics so each test
 * begins like a fresh process. start(n, intent) seeds the start_count preference and builds the
 * activity. intents and started drain the activities that were started, and message and click work
 * on the latest alert dialog. Alarms, notifications and the boot broadcast are checked through
 * Robolectric's shadows.
 */
package com.renrora.android.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.renrora.api.Renrora;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTabHost;

public class RenroraTabActivityTest extends AppTestCase {

	/**
	 * The Robolectric application, used as the context for preferences, system services and
	 * broadcasts.
	 */
	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	@Before
	public void newProcess() {
		// These statics outlive a single test in the same JVM. Resetting renrora forces a start to
		// restore the session, and resetting itemsShowLaunched lets a launch link open its item
		// again.
		RenroraTabActivity.renrora = null;
		RenroraTabActivity.itemsShowLaunched = false;
	}

	/** The n-th start of the app, launched by the intent (null: from the launcher). */
	static RenroraTabActivity start(int n, Intent intent) {
		// The stored value is n - 1 because the activity counts this start itself: start(1) stores
		// 0, and the preference reads 1 afterwards.
		ActivityHelper.addIntPreference(app(), "settings", "start_count", n - 1);
		return Robolectric.buildActivity(RenroraTabActivity.class, intent).setup().get();
	}

	/** What the activity started since last asked, in start order. */
	static List<Intent> intents(RenroraTabActivity a) {
		List<Intent> list = new ArrayList<Intent>();
		// Draining empties the queue, so a later call returns only what was started since. Each
		// intent is inserted at index 0 to reverse the order in which they come out.
		for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null;)
			list.add(0, i);
		return list;
	}

	/** The same by class name or URL. */
	static List<String> started(RenroraTabActivity a) {
		List<String> list = new ArrayList<String>();
		for (Intent i : intents(a))
			list.add(i.getComponent() != null ? i.getComponent().getClassName().replace("com.renrora.android.engine.", "") : i.getDataString());
		return list;
	}

	static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static void click(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Idling the main looper runs the work the button click posted before the caller asserts.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void startRestoresSessionShowsTabsAndOpensLaunchLinkOnce() throws Exception {
		// The session is saved before the start so that the start has to restore it into the
		// static renrora.
		Renrora saved = new Renrora(app());
		assertTrue(saved.checkCredentials("marie", "secret1"));
		saved.saveSession(app());
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://short.example/items/7-le-plein"));
		RenroraTabActivity a = start(11, link);
		assertTrue(RenroraTabActivity.renrora.isSessionValid());
		assertEquals("marie", RenroraTabActivity.renrora.getLogin());
		ShadowTabHost tabs = shadowOf(a.getTabHost());
		String[] labels = { "Tops", "Live", "Moi", "Renrora" };
		String[] activities = { "TopListActivity", "FriendsListActivity", "ParametersActivity", "RenroraAppsActivity" };
		// Each tab's tag is its activity's simple name. Child 1 of the tab's indicator view holds
		// the label.
		for (int i = 0; i < 4; i++) {
			ShadowTabHost.ShadowTabSpec tab = shadowOf(tabs.getSpecByTag(activities[i]));
			assertEquals("com.renrora.android.engine." + activities[i], tab.getContentAsIntent().getComponent().getClassName());
			assertEquals(labels[i], ((TextView) ((android.view.ViewGroup) tab.getIndicatorAsView()).getChildAt(1)).getText().toString());
		}
		// the splash starts last, over the item of the link
		List<Intent> started = intents(a);
		// Read in start order, the link's item comes first and the splash second.
		assertEquals(2, started.size());
		Intent item = started.get(0);
		assertEquals("com.renrora.android.engine.ItemsShowActivity", item.getComponent().getClassName());
		assertEquals("7", item.getStringExtra("item_id"));
		assertEquals("com.renrora.android.engine.SplashScreen", started.get(1).getComponent().getClassName());
		ItemsShowActivity show = open(ItemsShowActivity.class, item);
		TextView title = (TextView) show.findViewById(R.id.tvItemsShowTitle);
		assertTrue(waitFor(() -> title.getText().toString().equals("Le plein à 120 euros")));
		// the splash shows the app and closes itself
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		assertEquals("C'est la crise", ((TextView) splash.findViewById(R.id.tvSs)).getText().toString());
		// Idling two seconds of looper time lets the splash's delayed close run.
		ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
		assertTrue(splash.isFinishing());
		// the link opens its item once a process
		RenroraTabActivity b = start(13, link);
		assertEquals(Arrays.asList("SplashScreen"), started(b));
	}

	@Test
	public void startCountDrivesPromotions() {
		RenroraTabActivity a = start(1, null);
		// Draining the launch's own intents means the next started(a) lists only what the dialog
		// button caused.
		started(a);
		assertEquals(1, ActivityHelper.getIntPreference(app(), "settings", "start_count"));
		assertTrue(message().startsWith("Cette application est seulement un des services"));
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("market://details?id=com.renrora.android.renrora9"), started(a));
		// Notification 1000 carries the same market link as the dialog.
		Notification n = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1000);
		assertEquals("market://details?id=com.renrora.android.renrora9", shadowOf(n.contentIntent).getSavedIntent().getDataString());
		// start 2 without a session: the sign-up offer; "Se connecter" shows the Moi tab and its login form
		a = start(2, null);
		started(a);
		assertTrue(message().startsWith("Cette application est un réseau social"));
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals("ParametersActivity", a.getTabHost().getCurrentTabTag());
		// At count 6 the dialog's neutral button starts the sign-up screen.
		a = start(6, null);
		started(a);
		click(DialogInterface.BUTTON_NEUTRAL);
		assertEquals(Arrays.asList("SignUpActivity"), started(a));
		a = start(4, null);
		started(a);
		assertTrue(message().startsWith("Heureux de vous revoir"));
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("market://details?id=com.renrora.android.cestlacrise"), started(a));
		a = start(5, null);
		started(a);
		assertTrue(message().startsWith("Plus on est de fous"));
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("InviteActivity"), started(a));
	}

	@Test
	public void alarmNotificationOpensTopsOnItsSubtab() throws Exception {
		start(11, null);
		assertEquals(Arrays.asList("24h", "7d"), ListTestCase.alarms());
		// Only the alarm with a seven-day interval is fired, by sending its PendingIntent
		// directly.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
			if (alarm.getIntervalMs() == 7 * AlarmManager.INTERVAL_DAY)
				alarm.operation.send();
		ShadowLooper.idleMainLooper();
		Notification n = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7);
		// The notification's saved intent relaunches the app. The Tops tab's intent must then open
		// on the 7d subtab, which lists four items against three for 24h.
		RenroraTabActivity a = Robolectric.buildActivity(RenroraTabActivity.class, shadowOf(n.contentIntent).getSavedIntent()).setup().get();
		Intent tops = shadowOf(shadowOf(a.getTabHost()).getSpecByTag("TopListActivity")).getContentAsIntent();
		TopListActivity t = open(TopListActivity.class, tops);
		assertTrue(waitFor(() -> t.items.size() == 4));
		assertEquals("7d", t.strSince);
		assertTrue(t.btn7d.isSelected());
	}

	@Test
	public void bootArmsWeeklyAlarmAndDailyWhenFollowed() {
		// After boot only the weekly alarm is armed. Setting follow_top_24h and booting again adds
		// the daily one.
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("7d"), ListTestCase.alarms());
		ActivityHelper.addBooleanPreference(app(), "settings", "follow_top_24h", true);
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("24h", "7d"), ListTestCase.alarms());
	}
}
