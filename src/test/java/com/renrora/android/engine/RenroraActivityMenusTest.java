/*
 * Tests the search screen's title bar and options menu. Each test sets up a session, opens the
 * search screen through searchA, then clicks the title, the new-item button or a menu item.
 * Robolectric's shadows record what each click caused: the started intents, the latest dialog,
 * toasts and broadcasts. The asserts read these back, along with the activity's reloaded items and
 * preferences. Tests that need a member log in first, and the first part of
 * newItemButtonRefreshesOnReturn checks what happens without a session.
 */
package com.renrora.android.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The title bar (services menu, new item button) and the options menu, on the item search screen. */
public class RenroraActivityMenusTest extends UsersTestCase {

	/**
	 * Opens the search screen with the query "a" and returns only once its item list is non-empty,
	 * so later asserts work on loaded rows. The test fails here if no item ever arrives.
	 */
	private SearchListActivity searchA() throws Exception {
		SearchListActivity a = open(SearchListActivity.class, new Intent().putExtra("query", "a"));
		assertTrue(waitFor(() -> a.items.size() > 0));
		return a;
	}

	/**
	 * A title click opens the services menu, and the dialog is taken as ShadowAlertDialog's latest
	 * one. The call therefore has to come right after the click, before any other dialog is shown.
	 */
	private static AlertDialog servicesMenu(Activity a) {
		a.findViewById(R.id.titleBarTitle).performClick();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void servicesMenu() throws Exception {
		// The tab activity is built before the search screen because the effect of the third menu
		// entry is read from the static RenroraTabActivity.tabs.
		Robolectric.buildActivity(RenroraTabActivity.class).setup();
		session("marie", "secret1");
		SearchListActivity a = searchA();
		AlertDialog menu = servicesMenu(a);
		// Outside a mashup build the menu has three entries: 0 opens the users index on
		// /api/users.xml, 1 opens the user search, and 2 switches to the parameters tab.
		assertEquals(3, menu.getListView().getAdapter().getCount());
		shadowOf(menu).clickOnItem(0);
		Intent connected = shadowOf(a).getNextStartedActivity();
		assertEquals(UsersIndexListActivity.class.getName(), connected.getComponent().getClassName());
		assertEquals("/api/users.xml", connected.getStringExtra("resource"));
		UsersIndexListActivity u = open(UsersIndexListActivity.class, connected);
		assertTrue(waitFor(() -> u.users.size() == 3));
		// The menu is opened again through the title before each further choice.
		shadowOf(servicesMenu(a)).clickOnItem(1);
		assertEquals(UsersSearchActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		shadowOf(servicesMenu(a)).clickOnItem(2);
		assertEquals("ParametersActivity", RenroraTabActivity.tabs.getCurrentTabTag());
	}

	/** In a mashup build the menu lists the services; choosing one shows its items. */
	@Test
	public void mashupSwitchesService() throws Exception {
		session("marie", "secret1");
		// The item is posted under a different "from" source. The default listing then holds 4
		// items, and after the service switch only this one remains.
		call("POST", "/api/items.xml", "title", "Un chat sur le canapé", "from", "android_official_imagello");
		SearchListActivity a = searchA();
		assertEquals(4, a.items.size());
		// isMashup is set after loading, so only the menu built by the next title click lists the
		// services.
		a.isMashup = true;
		AlertDialog menu = servicesMenu(a);
		assertEquals("Imagello", menu.getListView().getAdapter().getItem(6));
		// Choosing the entry at position 6 must update three things together: the current service
		// id, the saved current_service_id preference and the title text. The items must then
		// reload.
		shadowOf(menu).clickOnItem(6);
		assertEquals(27, a.renrora.getCurrentService().getId());
		assertEquals("27", ActivityHelper.getPreference(a, "settings", "current_service_id"));
		assertEquals("Imagello", ((TextView) a.findViewById(R.id.titleBarTitle)).getText());
		assertTrue(waitFor(() -> a.items.size() > 0));
		assertEquals(1, a.items.size());
		assertEquals("Un chat sur le canapé", a.items.get(0).getTitle());
	}

	@Test
	public void newItemButtonRefreshesOnReturn() throws Exception {
		// Without a session the new-item button starts nothing and only shows the login-first
		// toast.
		session(null, null);
		SearchListActivity out = searchA();
		out.findViewById(R.id.btnItemsNew).performClick();
		assertNull(shadowOf(out).getNextStartedActivity());
		assertEquals("Veuillez d'abord vous connecter depuis l'onglet \"Moi\".", ShadowToast.getTextOfLatestToast());
		session("marie", "secret1");
		SearchListActivity a = searchA();
		a.findViewById(R.id.btnItemsNew).performClick();
		// The form is started for a result. That is what lets receiveResult below hand RESULT_OK
		// back and trigger the refresh.
		Intent form = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(ItemsNewActivity.class.getName(), form.getComponent().getClassName());
		// Posting through the API gives the refresh a fifth item to find, and the newest one is
		// expected first in the list.
		call("POST", "/api/items.xml", "title", "Fin de mois au marché", "from", "android_official_cestlacrise");
		shadowOf(a).receiveResult(form, Activity.RESULT_OK, null);
		assertTrue(waitFor(() -> a.items.size() == 5));
		assertEquals("Fin de mois au marché", a.items.get(0).getTitle());
	}

	@Test
	public void optionsMenu() throws Exception {
		session("marie", "secret1");
		SearchListActivity a = searchA();
		shadowOf(a).clickMenuItem(R.id.new_item);
		assertEquals(ItemsNewActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		shadowOf(a).clickMenuItem(R.id.search);
		assertEquals(SearchListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		shadowOf(a).clickMenuItem(R.id.plus);
		assertEquals("market://search?q=Renrora", shadowOf(a).getNextStartedActivity().getDataString());
		shadowOf(a).clickMenuItem(R.id.create_shortcut);
		// Creating a shortcut sends a broadcast rather than starting an activity, so the intent is
		// read from the application's broadcast list. Index 0 works because no other broadcast was
		// sent in this test.
		Intent shortcut = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
		assertEquals("C'est la crise", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		assertEquals("Raccourci créé !", ShadowToast.getTextOfLatestToast());
		// A file is placed in the image loader's cache directory beforehand. The test waits for
		// the toast rather than reading it at once, then expects the file to be gone.
		File cached = new File(RenroraTabActivity.imageLoader.cacheDir, "image");
		assertTrue(cached.createNewFile());
		shadowOf(a).clickMenuItem(R.id.remove_cache);
		assertTrue(waitFor(() -> ShadowToast.showedToast("Cache vidé")));
		assertFalse(cached.exists());
	}
}
