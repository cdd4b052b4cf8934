/*
 * Drives the friends screen through its sub-tabs: the default list, the forum ordered by last
 * comment, and the friends tab, which needs a session. It then checks the message-bar buttons. tab
 * clicks a sub-tab and waits until the list has items again. The titles come from
 * TopListActivityTest, so both tests check the same seeded items.
 */
package com.renrora.android.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import java.util.Arrays;

import org.junit.Test;

public class FriendsListActivityTest extends ListTestCase {

	static final String CADDIE = TopListActivityTest.CADDIE, PLEIN = TopListActivityTest.PLEIN,
			STUDIO = TopListActivityTest.STUDIO, BUREAU = TopListActivityTest.BUREAU;

	FriendsListActivity tab(FriendsListActivity a, int button) throws InterruptedException {
		a.findViewById(button).performClick();
		waitFor(() -> a.items.size() > 0);
		return a;
	}

	@Test
	public void subTabsShowTheirItems() throws Exception {
		FriendsListActivity a = open(FriendsListActivity.class, null);
		assertTrue(waitFor(() -> a.items.size() > 0));
		// The short pause makes the comment posted next newer than the seeded activity.
		Thread.sleep(5);
		// Item 3 of the default list is BUREAU, so commenting on it puts it first in the forum
		// tab.
		api("lucie", "POST", "/api/comments.xml", "item_id", a.items.get(3).getId(), "body", "Le camping, c'est sympa.");
		assertEquals(Arrays.asList(CADDIE, PLEIN, STUDIO, BUREAU), titles(a.items));
		// the forum: the last commented first
		assertEquals(BUREAU, tab(a, R.id.btnForum).items.get(0).getTitle());
		assertTrue(a.itemAdapter.useUpdatedAt);
		// friends need a session: nothing is asked
		a.findViewById(R.id.btnFriends).performClick();
		assertTrue(toast("Veuillez d'abord vous connecter depuis l'onglet \"Moi\"."));
		assertEquals(0, a.items.size());
		assertEquals("Vous devez vous connecter pour vous faire des amis.", a.tvMessageBar.getText().toString());
		assertEquals(View.GONE, a.btnLoadMoreItems.getVisibility());
		// marie follows paul
		login("marie", "secret1");
		assertEquals(Arrays.asList(PLEIN, BUREAU), titles(tab(a, R.id.btnFriends).items));
		assertEquals(a.items, RenroraTabActivity.friendsItems);
		assertEquals(View.VISIBLE, a.btnInviteFollowContact.getVisibility());
		assertTrue(a.btnFriends.isSelected());
		// another member's session reloads the friends from their first page on return
		a.btnLoadMoreItems.performClick();
		assertTrue(toast("Pas de contributions récupérées."));
		login("lucie", "secret3");
		// onResume is called directly, as on a return to the screen. With another member's session
		// the friends list is fetched again from its first page, here a single item.
		a.onResume();
		assertTrue(waitFor(() -> titles(a.items).equals(Arrays.asList(CADDIE))));
	}

	@Test
	public void messageBarButtonsOpenInviteAndUserSearch() {
		FriendsListActivity a = open(FriendsListActivity.class, null);
		a.btnInviteFollowContact.performClick();
		Intent invite = shadowOf(a).getNextStartedActivity();
		assertEquals(InviteActivity.class.getName(), invite.getComponent().getClassName());
		assertEquals("invite", invite.getStringExtra("screen1"));
		assertEquals("follow", invite.getStringExtra("screen2"));
		a.btnUserSearch.performClick();
		assertEquals(SearchUsersListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}
}
