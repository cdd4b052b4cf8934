/*
 * Tests the item search screen. Each search types a query, clicks submit, and waits until the item
 * list fills. The tests then check the results, the hidden button table, the saved query, and how
 * the load-more button pages through results.
 */
package com.renrora.android.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.HashSet;

import org.junit.Test;

public class SearchListActivityTest extends UsersTestCase {

	@Test
	public void searchesTitleBodyAndTags() throws Exception {
		session(null, null);
		SearchListActivity a = open(SearchListActivity.class, null);
		EditText q = (EditText) a.findViewById(R.id.etSearchQuery);
		// Each case pairs a query with the one title expected. "CADDIE" must match regardless of
		// case, while "vélo" and "loyer" do not appear in their titles.
		String[][] cases = { { "CADDIE", "Mon caddie de fin de mois" }, { "vélo", "Le plein à 120 euros" }, { "loyer", "Visite d'un studio de 9 m²" } };
		for (String[] c : cases) {
			q.setText(c[0]);
			a.findViewById(R.id.btnSearchSubmit).performClick();
			assertTrue(waitFor(() -> a.items.size() > 0));
			assertEquals(1, a.items.size());
			assertEquals(c[1], a.items.get(0).getTitle());
		}
		String screen = texts(laidOut((ListView) a.findViewById(R.id.lvSearchItems)));
		assertTrue(screen, screen.contains("Voici le résultat de votre recherche") && screen.contains("Visite d'un studio de 9 m²"));
		assertEquals(View.GONE, a.findViewById(R.id.tlSearchBtns).getVisibility());
		// The last query typed is kept in the searchPrefs preferences.
		assertEquals("loyer", a.getSharedPreferences("searchPrefs", 0).getString("query", ""));
	}

	/** "Plus de résultats" appends the next page, then keeps its rows; a new search starts at its first page. */
	@Test
	public void loadMoreAppendsTheNextPage() throws Exception {
		session("marie", "secret1");
		// With 21 posted items the first page holds 20. The second page adds 2, so one earlier
		// item also matches, for 22 in all. The set of 22 distinct titles shows that no row
		// repeats across pages.
		for (int i = 0; i < 21; i++)
			call("POST", "/api/items.xml", "title", "Budget " + i, "from", "android_cestlacrise");
		SearchListActivity a = open(SearchListActivity.class, null);
		((EditText) a.findViewById(R.id.etSearchQuery)).setText("budget");
		a.findViewById(R.id.btnSearchSubmit).performClick();
		assertTrue(waitFor(() -> a.items.size() == 20));
		a.btnLoadMoreItems.performClick();
		assertTrue(waitFor(() -> a.items.size() == 22));
		assertEquals(22, new HashSet<String>(ListTestCase.titles(a.items)).size());
		a.btnLoadMoreItems.performClick();
		assertTrue(toast("Pas de contributions récupérées."));
		assertEquals(22, a.items.size());
		// Submitting again goes back to the first page of 20.
		a.findViewById(R.id.btnSearchSubmit).performClick();
		assertTrue(waitFor(() -> a.items.size() == 20));
	}
}
