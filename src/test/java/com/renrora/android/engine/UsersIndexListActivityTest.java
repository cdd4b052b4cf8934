/*
 * Tests UsersIndexListActivity as opened from the Moi tab's ParametersActivity buttons or from an
 * intent with a resource extra. The list helper runs a button handler, opens the intent that
 * handler started and waits until users arrive or the activity finishes. An empty answer closes
 * the list, so waiting on either outcome covers both. The tests check user counts, rows found by
 * their text once laid out, the intent a row click starts and a reload from the refresh menu item.
 */
package com.renrora.android.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.renrora.api.pojo.User;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class UsersIndexListActivityTest extends UsersTestCase {

	/** Opens the list that the Moi tab's button starts and waits for its first answer. */
	private UsersIndexListActivity list(ParametersActivity p, Runnable button) throws Exception {
		button.run();
		UsersIndexListActivity a = open(UsersIndexListActivity.class, shadowOf(p).getNextStartedActivity());
		// The wait's result is not asserted here; callers check users or finishing themselves, as
		// the blocked case does.
		waitFor(() -> a.users.size() > 0 || a.isFinishing());
		return a;
	}

	@Test
	public void connectedMembersOpenTheirPage() throws Exception {
		session("marie", "secret1");
		ParametersActivity p = open(ParametersActivity.class, null);
		UsersIndexListActivity a = list(p, () -> p.onBtnUsersConnectedClicked(null));
		assertEquals(3, a.users.size());
		// Laid out tall so every row becomes a child that row can find.
		ListView lv = laidOut((ListView) a.findViewById(R.id.lvUsersIndex));
		String screen = texts(lv);
		assertTrue(screen, screen.contains("Membres du réseau Renrora.com actuellement en ligne.") && screen.contains("@lucie"));
		row(lv, "@paul").performClick();
		Intent show = shadowOf(a).getNextStartedActivity();
		assertEquals(UsersShowListActivity.class.getName(), show.getComponent().getClassName());
		// The clicked row's User travels as the parcelable user extra.
		assertEquals("paul", ((User) show.getParcelableExtra("user")).getLogin());
	}

	@Test
	public void followingsFollowersAndEmptyBlockedList() throws Exception {
		session("marie", "secret1");
		ParametersActivity p = open(ParametersActivity.class, null);
		UsersIndexListActivity a = list(p, () -> p.onBtnUsersIndexFollowingsClicked(null));
		assertEquals("paul", a.users.get(0).getLogin());
		assertEquals(1, a.users.size());
		// The same ParametersActivity is reused; each handler queues its own started intent, read
		// by the helper.
		a = list(p, () -> p.onBtnUsersIndexFollowersClicked(null));
		assertEquals("lucie", a.users.get(0).getLogin());
		assertEquals(1, a.users.size());
		// Nobody blocked: the list says so and closes.
		UsersIndexListActivity blocked = list(p, () -> p.onBtnUsersIndexUsersBlockedClicked(null));
		assertTrue(blocked.isFinishing());
		assertEquals("Pas d'utilisateurs trouvés.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshReloadsTheMembers() throws Exception {
		session(null, null);
		UsersIndexListActivity a = open(UsersIndexListActivity.class, new Intent().putExtra("resource", "/api/users.xml"));
		assertTrue(waitFor(() -> a.users.size() == 3));
		// A fourth member is created through the API after the first load, so only a real reload
		// can show 4.
		call("POST", "/api/users.xml", "login", "jules", "password", "secret4", "email", "jules@mail.example");
		shadowOf(a).clickMenuItem(R.id.refresh);
		assertTrue(waitFor(() -> a.users.size() == 4));
		// The reload shows no error toast.
		assertFalse(ShadowToast.showedToast("Problème lors de la mise à jour des contributions"));
		// Without a resource there is nothing to list.
		assertTrue(open(UsersIndexListActivity.class, null).isFinishing());
	}
}
