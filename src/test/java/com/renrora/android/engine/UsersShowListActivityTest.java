/*
 * Tests UsersShowListActivity, a member's page: the user bar above their items, the follow toggle,
 * the message and options buttons, the options menu and next-page loading. The page helper fetches
 * the member from the server by id, passes it as the parcelable user extra and waits for the first
 * items. Follow and block changes are checked both on screen and on the current User of the
 * session, which the activity updates as it goes.
 */
package com.renrora.android.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;

import com.renrora.api.pojo.User;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class UsersShowListActivityTest extends UsersTestCase {

	private UsersShowListActivity page(String userId) throws Exception {
		User u = user(userId);
		// The cast picks the Parcelable overload of putExtra.
		UsersShowListActivity a = open(UsersShowListActivity.class, new Intent().putExtra("user", (android.os.Parcelable) u));
		assertTrue(waitFor(() -> a.items.size() > 0));
		return a;
	}

	@Test
	public void userBarAndItems() throws Exception {
		session("marie", "secret1");
		UsersShowListActivity a = page("2");
		laidOut(a.itemsListView);
		String screen = texts(a.getWindow().getDecorView());
		// Gathers every visible text of the window: bar, intro line and item titles.
		assertTrue(screen, screen.contains("@paul") && screen.contains("Lyon") && screen.contains("Voici les contributions de paul.")
				&& screen.contains("Le plein à 120 euros") && screen.contains("Le nouveau bureau de la boîte"));
		// marie follows paul: the bar says so and the menu offers to unfollow and to block.
		assertEquals("Abonné", ((Button) a.findViewById(R.id.btnUserFollow)).getText());
		// The menu is built on a RoboMenu so the visibility of each item can be read.
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.cm_follows_destroy).isVisible() && menu.findItem(R.id.cm_users_block_create).isVisible());
		assertFalse(menu.findItem(R.id.cm_follows_create).isVisible() || menu.findItem(R.id.cm_share).isVisible());
		// An item of the common menu runs once.
		shadowOf(a).clickMenuItem(R.id.search);
		assertEquals(SearchListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// A second poll finds nothing: the search item started exactly one activity.
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void followButtonTogglesBothWays() throws Exception {
		// The session's current User is the object the activity must update.
		User marie = session("marie", "secret1").getCurrentUser();
		UsersShowListActivity a = page("2");
		Button follow = (Button) a.findViewById(R.id.btnUserFollow);
		follow.performClick();
		assertTrue(waitFor(() -> ShadowToast.showedToast("Désabonnement effectué!")));
		assertEquals("S'abonner", follow.getText());
		// Unfollowing removes id 2 from the session user's followings.
		assertFalse(marie.isFollowing("2"));
		follow.performClick();
		assertTrue(waitFor(() -> ShadowToast.showedToast("Abonnement effectué!")));
		assertEquals("Abonné", follow.getText());
		assertTrue(marie.isFollowing("2"));
		// On the server, user 1 follows only user 2 again after the second click.
		assertEquals("2", user("1").getStrFollowings());
	}

	@Test
	public void messageBlockAndFlagOptions() throws Exception {
		User marie = session("marie", "secret1").getCurrentUser();
		UsersShowListActivity a = page("3");
		a.findViewById(R.id.btnUserDmsNew).performClick();
		Intent dm = shadowOf(a).getNextStartedActivity();
		assertEquals(DmsNewActivity.class.getName(), dm.getComponent().getClassName());
		assertEquals("lucie", dm.getStringExtra("toUserLogin"));
		// The options dialog lists block or unblock first and flag second; each choice opens a
		// confirmation whose positive button sends the request.
		a.findViewById(R.id.btnUserOptions).performClick();
		AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Bloquer", options.getListView().getAdapter().getItem(0));
		shadowOf(options).clickOnItem(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(() -> ShadowToast.showedToast("Blocage effectué!")));
		assertTrue(marie.hasBlocked("3"));
		a.findViewById(R.id.btnUserOptions).performClick();
		options = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Débloquer", options.getListView().getAdapter().getItem(0));
		shadowOf(options).clickOnItem(1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(() -> ShadowToast.showedToast("Signalement envoyé, merci.")));
	}

	@Test
	public void loadMoreAppendsTheNextPage() throws Exception {
		session("lucie", "secret3");
		for (int i = 0; i < 20; i++)
			call("POST", "/api/items.xml", "title", "Note " + i, "from", "android_official_cestlacrise");
		UsersShowListActivity a = page("3");
		assertEquals(20, a.items.size());
		a.btnLoadMoreItems.performClick();
		assertTrue(waitFor(() -> a.items.size() == 21));
		assertEquals("Visite d'un studio de 9 m²", a.items.get(20).getTitle());
	}
}
