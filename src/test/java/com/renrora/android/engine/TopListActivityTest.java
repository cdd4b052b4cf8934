/*
 * Drives TopListActivity against the API server through its period buttons, next-page loading, the
 * 24-hour follow button, the new-item form and the ad slot. Items arrive asynchronously, so each
 * test waits on the activity's items list before checking title order, button states and saved
 * preferences. The since helper clicks a period button and returns once the list has items; it
 * does not check that the list changed, so the tests after it compare whole title orders.
 */
package com.renrora.android.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.google.ads.AdView;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

import stubs.server.ApiServer;

public class TopListActivityTest extends ListTestCase {

	/**
	 * Titles of items the server already holds; the periods order them differently, e.g. realtime
	 * puts BUREAU last while 7d and forever put it first.
	 */
	static final String CADDIE = "Mon caddie de fin de mois", PLEIN = "Le plein à 120 euros", STUDIO = "Visite d'un studio de 9 m²",
			BUREAU = "Le nouveau bureau de la boîte";

	/**
	 * Returns the same activity so that calls can chain into reading its items.
	 */
	TopListActivity since(TopListActivity a, int button) throws InterruptedException {
		a.findViewById(button).performClick();
		assertTrue(waitFor(() -> a.items.size() > 0));
		return a;
	}

	@Test
	public void sinceButtonsShowTheirTop() throws Exception {
		// Votes from three logins on item 11 are posted before the activity opens, so its first
		// load already counts them.
		for (String login : new String[] { "marie", "paul", "lucie" })
			api(login, "POST", "/api/votes.xml", "item_id", "11", "vote", "1");
		TopListActivity a = open(TopListActivity.class, null);
		// the service's default, 24h: the items of the last day, best first
		assertTrue(waitFor(() -> a.items.size() > 0));
		assertEquals(Arrays.asList(CADDIE, PLEIN, STUDIO), titles(a.items));
		assertEquals(View.VISIBLE, a.btnFollowTop24h.getVisibility());
		assertEquals(Arrays.asList(CADDIE, PLEIN, STUDIO, BUREAU), titles(since(a, R.id.btnRealtime).items));
		assertEquals("Dernières contributions !", a.tvMessageBar.getText().toString());
		assertEquals(View.GONE, a.btnFollowTop24h.getVisibility());
		assertEquals(Arrays.asList(BUREAU, CADDIE, PLEIN, STUDIO), titles(since(a, R.id.btn7d).items));
		// Selection moves to the clicked button: the earlier realtime button is no longer
		// selected.
		assertFalse(a.findViewById(R.id.btnRealtime).isSelected());
		assertTrue(a.btn7d.isSelected());
		since(a, R.id.btnForever);
		assertEquals(BUREAU, a.items.get(0).getTitle());
		// The shown list is also the static RenroraTabActivity.topItems, so other code reading
		// that field sees the same items.
		assertEquals(a.items, RenroraTabActivity.topItems);
		// the choice is kept for the next start
		assertEquals("forever", ActivityHelper.getPreference(a, "settings", "since"));
		// A new activity reads the saved since preference instead of falling back to 24h.
		assertEquals("forever", open(TopListActivity.class, null).strSince);
	}

	@Test
	public void loadMoreAppendsTheNextPage() throws Exception {
		// Twenty new items fill the first page of 20, so the next page holds the three older
		// items: 20 + 3 = 23, with STUDIO last at index 22.
		for (int i = 0; i < 20; i++)
			api("lucie", "POST", "/api/items.xml", "title", "Ticket " + i, "from", "android_cestlacrise");
		TopListActivity a = open(TopListActivity.class, null);
		assertTrue(waitFor(() -> a.items.size() == 20));
		a.btnLoadMoreItems.performClick();
		assertTrue(waitFor(() -> a.items.size() == 23));
		// Equal set and list sizes mean no title was added twice across the page boundary.
		assertEquals(23, new HashSet<String>(titles(a.items)).size());
		assertEquals(STUDIO, a.items.get(22).getTitle());
		assertEquals(View.VISIBLE, a.btnLoadMoreItems.getVisibility());
		// The progress spinner is hidden again once the page has loaded.
		assertEquals(View.GONE, a.pbLoadMoreItems.getVisibility());
		// an empty page leaves the list as it is
		a.btnLoadMoreItems.performClick();
		assertTrue(toast("Pas de contributions récupérées."));
		assertEquals(23, a.items.size());
	}

	@Test
	public void followTop24hTogglesPreferenceAndDailyAlarm() {
		TopListActivity a = open(TopListActivity.class, null);
		assertEquals("S'abonner", a.btnFollowTop24h.getText().toString());
		a.btnFollowTop24h.performClick();
		assertTrue(ActivityHelper.getBooleanPreference(a, "settings", "follow_top_24h", false));
		assertEquals("Abonné", a.btnFollowTop24h.getText().toString());
		// Subscribing adds a 24h alarm next to the 7d one; unsubscribing removes only the 24h
		// alarm.
		assertEquals(Arrays.asList("24h", "7d"), alarms());
		a.btnFollowTop24h.performClick();
		assertFalse(ActivityHelper.getBooleanPreference(a, "settings", "follow_top_24h", true));
		assertEquals("S'abonner", a.btnFollowTop24h.getText().toString());
		assertEquals(Arrays.asList("7d"), alarms());
	}

	@Test
	public void newItemRefreshesTheTopOnReturn() throws Exception {
		login("marie", "secret1");
		// Realtime lists newest first, so the item posted below should land at index 0.
		TopListActivity a = since(open(TopListActivity.class, null), R.id.btnRealtime);
		a.findViewById(R.id.btnItemsNew).performClick();
		// The button starts ItemsNewActivity; the test posts the item through the API itself
		// instead of filling the form.
		Intent form = shadowOf(a).getNextStartedActivity();
		assertEquals(ItemsNewActivity.class.getName(), form.getComponent().getClassName());
		api("marie", "POST", "/api/items.xml", "title", "Fin de mois", "from", "android_cestlacrise");
		// Returning RESULT_OK from the form makes the activity reload, and the wait ends when the
		// new title is on top.
		shadowOf(a).receiveResult(form, Activity.RESULT_OK, null);
		assertTrue(waitFor(() -> !a.items.isEmpty() && "Fin de mois".equals(a.items.get(0).getTitle())));
	}

	/** No feed ad: the Swelen slot takes no room, so the list and the AdMob banner show on the screen. */
	@Test
	public void noFeedAdKeepsTheListAndAdmobOnScreen() throws Exception {
		TopListActivity a = open(TopListActivity.class, null);
		assertTrue(waitFor(() -> a.items.size() > 0));
		// With the server stopped the feed ad cannot load, and displayAd ends with an AdView as
		// the tab's last child.
		ApiServer.stop();
		a.displayAd();
		ViewGroup tab = (ViewGroup) a.findViewById(R.id.llTopTab);
		assertTrue(waitFor(() -> tab.getChildAt(tab.getChildCount() - 1) instanceof AdView));
		View screen = a.getWindow().getDecorView(), admob = tab.getChildAt(tab.getChildCount() - 1);
		// An exact 480 by 800 measure and layout give the views real sizes and positions to check.
		screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 800);
		int[] at = new int[2];
		admob.getLocationInWindow(at);
		assertTrue(a.itemsListView.getHeight() > 0);
		// The banner has a height and its bottom edge stays within the 800-pixel screen.
		assertTrue(admob.getHeight() > 0 && at[1] + admob.getHeight() <= 800);
	}
}
