// The Renrora client and its answers against the API replacement: requests, session, and the API's rules as the app reads them.
package com.renrora.api;

import static org.junit.Assert.*;

import android.os.Bundle;

import com.renrora.android.engine.AppTestCase;
import com.renrora.api.pojo.Item;
import com.renrora.api.pojo.Notice;
import com.renrora.api.pojo.User;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubs.server.ApiServer;

public class RenroraTest extends AppTestCase {

	/**
	 * Each test gets a fresh client built on the Robolectric application.
	 */
	Renrora api = new Renrora(RuntimeEnvironment.getApplication());

	/**
	 * Params are passed as alternating keys and values and sent with this test's client.
	 */
	RenroraResponse send(String method, String resource, String... params) {
		return send(api, method, resource, params);
	}

	List<String> titles(RenroraResponse r) {
		return r.getItems().stream().map(Item::getTitle).collect(Collectors.toList());
	}

	@Test
	public void sessionIsCheckedSavedRestoredAndCleared() {
		// A wrong password gets a 401 from the server, so the check fails and no session is set.
		assertFalse(api.checkCredentials("marie", "faux"));
		assertFalse(api.isSessionValid());
		assertTrue(api.checkCredentials("marie", "secret1"));
		User me = api.getCurrentUser();
		// After a successful check, the current user keeps the password that was used.
		assertEquals("secret1", me.getPassword());
		assertEquals("1", me.getId());
		assertEquals("2", me.getStrFollowings());
		assertTrue(api.isOwner(me));
		// A blank User matches no session user, so it is not the owner.
		assertFalse(api.isOwner(new User()));
		// The session saved through the context is read back by a second, separate client.
		api.saveSession(RuntimeEnvironment.getApplication());
		Renrora restored = new Renrora(RuntimeEnvironment.getApplication());
		restored.restoreSession(RuntimeEnvironment.getApplication());
		assertEquals("marie", restored.getLogin());
		assertEquals("/api/users/1.xml", restored.getUriCurrentUser());
		// Clearing through one client removes the saved session, so restoring it into the first
		// client leaves that client logged out as well.
		restored.clearSession(RuntimeEnvironment.getApplication());
		api.restoreSession(RuntimeEnvironment.getApplication());
		assertFalse(api.isSessionValid());
	}

	@Test
	public void requestsTakeTheirParamsHostAndAuth() {
		api.checkCredentials("paul", "secret2");
		// 201 is the server's status for a created item; "android_jookees" files it under the
		// jookees service.
		assertEquals("201", send("POST", "/api/items.xml", "title", "Blague du jour", "from", "android_jookees").getStatus());
		// Another host serves one request (all services' items), then the service's host is back.
		api.setHost("www.renrora.com");
		// This host maps to no single service, so items of every service are listed, including the
		// one just posted.
		assertEquals(5, send("GET", "/api/items.xml", "per_page", "9").getItems().size());
		// The next request runs on the client's own host again, which filters to its service and
		// drops the other service's item.
		assertEquals(4, api.execute().getItems().size());
		// addParams adds to the params set for the next request; a sent request's params are not sent again.
		Bundle page = new Bundle();
		page.putString("per_page", "3");
		// setParams replaces the next request's params; the page key added to the same Bundle
		// afterwards is sent through addParams.
		api.setParams(page);
		page.putString("page", "2");
		api.addParams(page);
		// Worked through the server's paging: per_page 3 and page 2 start at index (2-1)*3 = 3, so
		// of 4 items only one remains.
		assertEquals(1, api.execute().getItems().size());
		// The params are gone after being sent, so the default page size of 20 returns all 4.
		assertEquals(4, api.execute().getItems().size());

		// put sends the params as a PUT with the session's credentials; without them, 401.
		api.setResource(api.getUriCurrentUser());
		// The Bundle still holds per_page and page, which the user update ignores; it reads only
		// its own listed fields.
		page.putString("location", "Marseille");
		api.setParams(page);
		// The PUT answer holds the updated user, so its location reflects the change at once.
		assertEquals("Marseille", api.put().getFirstUser().getLocation());
		// Without an Authorization header the server has no user for the request and refuses the
		// update.
		api.setWithAuth(false);
		RenroraResponse denied = api.put();
		assertEquals("401", denied.getStatus());
		assertEquals("Vous devez être connecté\n", denied.getErrorsMessagesString());
		ApiServer.stop();
		// With the server stopped the client returns null instead of a response.
		assertNull(api.execute());
	}

	@Test
	public void errorsStringIsEmptyOnlyOnSuccess() {
		// A 200 answer has no errors element, so the joined messages are empty.
		RenroraResponse ok = send("GET", Renrora.getUriItem(id("Mon caddie de fin de mois")));
		assertEquals("", ok.getErrorsMessagesString());
		assertEquals("marie", ok.getFirstItem().getUser().getLogin());
		RenroraResponse unknown = send("GET", Renrora.getUriItem("999"));
		assertEquals("404", unknown.getStatus());
		assertEquals("Item introuvable\n", unknown.getErrorsMessagesString());
		assertNull(unknown.getFirstItem());
		// An unknown upload gets a 404 with an empty body; with no messages to join, the string
		// names the status instead.
		assertEquals("Erreur du serveur (404)", send("GET", "/uploads/none.png").getErrorsMessagesString());
	}

	/**
	 * Looks the item up by title in the newest-first list; get() throws if no item has that title.
	 */
	String id(String title) {
		return send("GET", "/api/items.xml").getItems().stream().filter(i -> i.getTitle().equals(title)).findFirst().get().getId();
	}

	/**
	 * Returns the ordered titles for a since value, as one string that is easy to compare.
	 */
	String since(String since) {
		return titles(send("GET", "/api/items.xml", "since", since)).toString();
	}

	@Test
	public void rankingsVotesAndBlockedAuthors() {
		String bureau = id("Le nouveau bureau de la boîte"), studio = id("Visite d'un studio de 9 m²");
		// For 24h the order is score first, then newest.
		assertEquals("[Mon caddie de fin de mois, Le plein à 120 euros, Visite d'un studio de 9 m²]", since("24h"));
		api.checkCredentials("lucie", "secret3");
		assertEquals("201", send("POST", "/api/votes.xml", "item_id", bureau, "vote", "1").getStatus());
		// A second vote by the same member is refused whatever its sign, so the score of the
		// office item stays unchanged.
		assertEquals("Vous avez déjà voté pour cet item\n", send("POST", "/api/votes.xml", "item_id", bureau, "vote", "-1").getErrorsMessagesString());
		api.checkCredentials("marie", "secret1");
		send("POST", "/api/votes.xml", "item_id", bureau, "vote", "1");
		send("POST", "/api/votes.xml", "item_id", studio, "vote", "1");
		api.checkCredentials("paul", "secret2");
		send("POST", "/api/votes.xml", "item_id", studio, "vote", "1");
		// Scores: caddie 2, studio 2, bureau 2 (4000 min ago), plein 1; ties go to the newest.
		assertEquals("[Mon caddie de fin de mois, Visite d'un studio de 9 m², Le plein à 120 euros]", since("24h"));
		// 7d admits the office item: 4000 minutes is more than one day (1440) but less than seven
		// (10080).
		assertEquals("[Mon caddie de fin de mois, Visite d'un studio de 9 m², Le nouveau bureau de la boîte, Le plein à 120 euros]", since("7d"));
		// forever uses the same score order as 7d with no time limit, so both lists match here.
		assertEquals(since("7d"), since("forever"));
		// realtime is none of the named windows, so there is no time limit and the order is newest
		// first only.
		assertEquals("[Mon caddie de fin de mois, Le plein à 120 euros, Visite d'un studio de 9 m², Le nouveau bureau de la boîte]", since("realtime"));
		// A new comment moves the item's activity time to now, and forum orders by activity time.
		send("POST", "/api/comments.xml", "item_id", bureau, "body", "Vive le camping");
		assertTrue(since("forum").startsWith("[Le nouveau bureau de la boîte"));

		// marie blocks paul: his items leave her lists.
		api.checkCredentials("marie", "secret1");
		// The block list takes ids; 2 is the member the comment above names.
		send("POST", api.getUriCurrentUserBlock(), "user_ids", "2");
		// Logging in again reloads the current user, so the blocked ids now include the new block.
		api.checkCredentials("marie", "secret1");
		RenroraResponse all = send("GET", "/api/items.xml");
		String[] blocked = api.getCurrentUser().getBlockedIds().split(",");
		assertEquals("[Mon caddie de fin de mois, Visite d'un studio de 9 m²]",
				all.getItemsWithoutBlockedUsers(blocked).stream().map(Item::getTitle).collect(Collectors.toList()).toString());
		// A single empty id matches no author, so all 4 items are kept.
		assertEquals(4, all.getItemsWithoutBlockedUsers(new String[] { "" }).size());
	}

	@Test
	public void noticesAndDmsReachTheirUsers() {
		String studio = id("Visite d'un studio de 9 m²");
		api.checkCredentials("paul", "secret2");
		send("POST", "/api/votes.xml", "item_id", studio, "vote", "1");
		send("POST", "/api/comments.xml", "item_id", studio, "body", "@marie @lucie venez voir");
		send("POST", "/api/follows.xml", "followed_user_id", "3");
		send("POST", "/api/dms.xml", "to_user_id", "3", "body", "Salut");
		api.checkCredentials("lucie", "secret3");
		send("POST", "/api/dms.xml", "to_user_login", "paul", "body", "Coucou");
		ArrayList<Notice> notices = send("GET", "/api/notices.xml").getNotices();
		List<String> actions = notices.stream().map(Notice::getAction).collect(Collectors.toList());
		// Notices are ordered newest first, and when times are equal the higher id comes first, so
		// actions made in the same millisecond show in reverse order of creation. DMs create no
		// notices.
		assertEquals("[follows_create, pings_create, comments_create, votes_create_for_item, pings_create]", actions.toString());
		// The second notice is the mention in the comment, which carries the commented item.
		assertEquals(studio, notices.get(1).getItemId());
		// The mentions filter keeps pings_create notices only.
		assertEquals(2, send("GET", "/api/notices.xml", "filter", "mentions").getNotices().size());
		// Both DMs are between members 2 and 3; ascending order puts the older one first, while
		// the default order is newest first.
		assertEquals("Salut", send("GET", "/api/dms.xml", "with", "2", "sort", "asc").getFirstDm().getBody());
		assertEquals("Coucou", send("GET", "/api/dms.xml", "with", "2").getFirstDm().getBody());
		api.setWithAuth(false);
		// Without credentials the notices resource answers 401.
		assertEquals("401", send("GET", "/api/notices.xml").getStatus());
	}
}
