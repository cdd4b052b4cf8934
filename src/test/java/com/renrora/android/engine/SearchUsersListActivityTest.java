/*
 * Tests the member search screen. search opens the screen, submits a query and waits for results,
 * and toggle finds the follow toggle on a row by its "@login" text. The tests check follow
 * toggling, both locally and on the server, that earlier request parameters do not leak into a
 * name search, and how results are paged.
 */
package com.renrora.android.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.renrora.api.pojo.User;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SearchUsersListActivityTest extends UsersTestCase {

	private SearchUsersListActivity search(String q) throws Exception {
		SearchUsersListActivity a = open(SearchUsersListActivity.class, null);
		((EditText) a.findViewById(R.id.etSearchUsersQuery)).setText(q);
		a.findViewById(R.id.btnSearchSubmit).performClick();
		assertTrue(waitFor(() -> a.users.size() > 0));
		return a;
	}

	private ToggleButton toggle(SearchUsersListActivity a, String login) {
		// A row is found by the "@login" text it shows, then the toggle is taken from that row.
		return (ToggleButton) row(laidOut((ListView) a.findViewById(R.id.lvSearchUsers)), login).findViewById(R.id.tbtnUserRow);
	}

	@Test
	public void resultsFollowToggle() throws Exception {
		// This is the session's own user object. The asserts below show that the toggles update it
		// locally as well as on the server.
		User marie = session("marie", "secret1").getCurrentUser();
		SearchUsersListActivity a = search("u");
		// The query "u" matches two logins.
		assertEquals(2, a.users.size());
		ToggleButton paul = toggle(a, "@paul"), lucie = toggle(a, "@lucie");
		// The first toggle starts checked because the logged-in member already follows that user.
		assertTrue(paul.getVisibility() == View.VISIBLE && paul.isChecked());
		assertFalse(lucie.isChecked());
		lucie.performClick();
		assertTrue(waitFor(() -> ShadowToast.showedToast("Abonnement effectué!")));
		assertTrue(marie.isFollowing("3"));
		paul.performClick();
		assertTrue(waitFor(() -> ShadowToast.showedToast("Désabonnement effectué!")));
		assertFalse(marie.isFollowing("2"));
		// On the server, user 1 now follows only user 3.
		assertEquals("3", user("1").getStrFollowings());
		a.findViewById(R.id.btnSearchCancel).performClick();
		assertEquals(View.GONE, a.findViewById(R.id.tlSearchBtns).getVisibility());
	}

	/** The params of the request before (here a criteria search, gender and town) don't filter the search by name. */
	@Test
	public void searchByNameOnly() throws Exception {
		session("marie", "secret1");
		// This earlier request carries gender, location and page parameters that the name search
		// must not reuse.
		call("GET", "/api/users.xml", "gender", "f", "location", "Nantes", "page", "1");
		SearchUsersListActivity a = search("paul");
		assertEquals(1, a.users.size());
		assertEquals("paul", a.users.get(0).getLogin());
		// Refresh runs the search again.
		a.users.clear();
		shadowOf(a).clickMenuItem(R.id.refresh);
		assertTrue(waitFor(() -> a.users.size() == 1));
		assertTrue(texts(laidOut((ListView) a.findViewById(R.id.lvSearchUsers))).contains("@paul"));
	}

	/** "Plus de résultats" appends the next page of the same query, then keeps its rows; a new query starts at its first page. */
	@Test
	public void loadMoreBringsTheNextMembers() throws Exception {
		session("marie", "secret1");
		// Of the 23 created members, 20 come on the first page and 3 on the second. The set of 23
		// distinct logins shows that no row repeats.
		for (int i = 0; i < 23; i++)
			call("POST", "/api/users.xml", "login", "membre" + i, "password", "secret" + i, "email", "membre" + i + "@mail.example");
		SearchUsersListActivity a = search("membre");
		assertEquals(20, a.users.size());
		a.btnLoadMoreUsers.performClick();
		assertTrue(waitFor(() -> a.users.size() == 23));
		Set<String> logins = new HashSet<String>();
		for (User u : a.users)
			logins.add(u.getLogin());
		assertEquals(23, logins.size());
		a.btnLoadMoreUsers.performClick();
		assertTrue(toast("Pas d'utilisateurs trouvés."));
		assertEquals(23, a.users.size());
		// A new submit starts again from page one. Loading more then reaches 23 again, which shows
		// the page counter was reset.
		a.findViewById(R.id.btnSearchSubmit).performClick();
		assertTrue(waitFor(() -> a.users.size() == 20));
		a.btnLoadMoreUsers.performClick();
		assertTrue(waitFor(() -> a.users.size() == 23));
	}
}
