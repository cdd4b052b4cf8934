/*
 * Tests the Tops list's item rows and their long-press menu against the stub API. Each test opens
 * TopListActivity and waits for its items, then acts on a row through a click, a vote button or
 * menu(a, position, entry). Most effects are checked twice: on the row's views, and by reading the
 * server's state back through api(...). A logged-in session (login) decides which menu entries
 * appear and whether actions are sent.
 */
package com.renrora.android.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrora.api.pojo.Item;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.ApiServer;

/** Item rows and their menu, on the Tops list (24h: marie's caddie, paul's plein, lucie's studio). */
public class RenroraListActivityTest extends ListTestCase {

	/**
	 * Opens the Tops list and returns once exactly three items have loaded, the fixture's 24h
	 * tops.
	 */
	TopListActivity tops() throws InterruptedException {
		TopListActivity a = open(TopListActivity.class, null);
		assertTrue(waitFor(() -> a.items.size() == 3));
		return a;
	}

	/**
	 * Reads the vote count with an anonymous GET, so asserts see what the server stored and not
	 * just the button's label.
	 */
	static String votes(Item i) {
		return api(null, "GET", "/api/items/" + i.getId() + ".xml").getFirstItem().getVoteForCount();
	}

	/**
	 * Child 0 of the laid-out list is not an item row, so the item at pos is child pos + 1. For
	 * example, voteButton(a, 1) takes child 2, the second item.
	 */
	static Button voteButton(TopListActivity a, int pos) {
		return (Button) laidOut(a).getChildAt(pos + 1).findViewById(R.id.btnVotesCreate);
	}

	@Test
	public void rowShowsAndOpensItsItem() throws Exception {
		// The extra text-only item makes four items, and it is laid out as child 3.
		api("lucie", "POST", "/api/items.xml", "title", "Sans image", "body", "Rien que du texte.", "from", "android_cestlacrise");
		TopListActivity a = open(TopListActivity.class, null);
		assertTrue(waitFor(() -> a.items.size() == 4));
		View row = laidOut(a).getChildAt(1);
		assertEquals(TopListActivityTest.CADDIE, text(row, R.id.itemTitle));
		assertEquals("Des pâtes, encore des pâtes.", text(row, R.id.itemTeaser));
		assertEquals("30 min", text(row, R.id.itemCreatedSince));
		assertEquals("1", text(row, R.id.itemCommentsCount));
		assertEquals("2", text(row, R.id.btnVotesCreate));
		ImageView image = (ImageView) row.findViewById(R.id.itemImage);
		// The image arrives asynchronously, so the test waits for a BitmapDrawable before reading
		// a pixel from it.
		assertTrue(waitFor(() -> image.getDrawable() instanceof BitmapDrawable));
		assertEquals(0xffc0392b, ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(5, 5));
		// a text item shows its author's login instead of the small avatar
		View quote = laidOut(a).getChildAt(3);
		assertEquals("lucie", text(quote, R.id.userLoginLeft));
		assertEquals(View.VISIBLE, quote.findViewById(R.id.userLoginLeft).getVisibility());
		assertEquals(View.GONE, quote.findViewById(R.id.itemUserAvatar).getVisibility());
		// Clicking child 2, the second item, starts the show screen for a result. Building that
		// screen from the intent confirms it shows the same item.
		laidOut(a).getChildAt(2).performClick();
		Intent show = shadowOf(a).getNextStartedActivityForResult().intent;
		ItemsShowActivity s = Robolectric.buildActivity(ItemsShowActivity.class, show).setup().get();
		assertEquals(TopListActivityTest.PLEIN, ((TextView) s.findViewById(R.id.tvItemsShowTitle)).getText().toString());
	}

	@Test
	public void votesCountOnTheirRow() throws Exception {
		TopListActivity a = tops();
		// without a session nothing is sent
		assertTrue(menu(a, 2, "Voter pour"));
		assertTrue(toast("Veuillez d'abord vous connecter depuis l'onglet \"Moi\"."));
		assertEquals("0", votes(a.items.get(2)));
		login("lucie", "secret3");
		// Both buttons are taken before any vote, so the same view objects are checked after each
		// update.
		Button plein = voteButton(a, 1), studio = voteButton(a, 2);
		plein.performClick();
		assertTrue(waitFor(() -> plein.getText().toString().equals("2")));
		assertEquals("2", votes(a.items.get(1)));
		// a vote from the menu counts on its own row
		assertTrue(menu(a, 2, "Voter pour"));
		assertTrue(waitFor(() -> studio.getText().toString().equals("1")));
		// The first row's label stays at 2, which shows that the menu vote changed only its own
		// row.
		assertEquals("2", plein.getText().toString());
		assertEquals("1", votes(a.items.get(2)));
		// a second vote is refused
		studio.performClick();
		assertTrue(toast("Vous avez déjà voté pour cet item\n"));
		// The refused vote leaves the label unchanged.
		assertEquals("1", studio.getText().toString());
	}

	@Test
	public void loadMoreFooterTakesALongPress() throws Exception {
		TopListActivity a = tops();
		// Position items.size() is the load-more footer, one past the last item. A long press
		// there must still open the menu with the share entry.
		assertTrue(menu(a, a.items.size(), "Partager"));
	}

	@Test
	public void shareCopyAndComment() throws Exception {
		TopListActivity a = tops();
		Item plein = a.items.get(1);
		// The shared and copied text is the title, a space, and a short link ending with the item
		// id.
		String text = TopListActivityTest.PLEIN + " http://short.example/" + plein.getId();
		assertTrue(menu(a, 1, "Partager"));
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(text, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(menu(a, 1, "Copier"));
		assertEquals(text, ((ClipboardManager) a.getSystemService(a.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
		login("paul", "secret2");
		assertTrue(menu(a, 1, "Commenter"));
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(d).getView()).setText("  Et le péage !  ");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(toast("Commentaire envoyé, Merci !"));
		List<com.renrora.api.pojo.Comment> comments = api(null, "GET", "/api/comments.xml", "item_id", plein.getId()).getComments();
		assertEquals("Et le péage !", comments.get(0).getBody());
	}

	@Test
	public void followFlagAndBlockTheAuthor() throws Exception {
		login("marie", "secret1");
		TopListActivity a = tops();
		// The follow entry is absent because the logged-in member already follows this author.
		// Unfollowing then leaves user 1's followings empty, and following again brings back "2".
		assertFalse(menu(a, 1, "S'abonner à ce membre"));
		assertTrue(menu(a, 1, "Se désabonner de ce membre"));
		assertTrue(toast("Désabonnement effectué!"));
		assertEquals("", api(null, "GET", "/api/users/1.xml").getFirstUser().getStrFollowings());
		assertTrue(menu(a, 1, "S'abonner à ce membre"));
		assertTrue(toast("Abonnement effectué!"));
		assertEquals("2", api(null, "GET", "/api/users/1.xml").getFirstUser().getStrFollowings());
		assertTrue(menu(a, 1, "Signaler ce membre"));
		assertTrue(confirm("Signalement envoyé, merci."));
		assertTrue(menu(a, 1, "Signaler la contribution"));
		assertTrue(confirm("Signalement envoyé, merci."));
		// Reflection reads the stub server's private static flags list. The two reports must
		// appear in order: the user report first, then the one for the item's id.
		java.lang.reflect.Field flags = ApiServer.class.getDeclaredField("flags");
		flags.setAccessible(true);
		assertEquals(Arrays.asList("1 reason1 user 2", "1 reason1 item " + a.items.get(1).getId()), flags.get(null));
		// Blocking adds 2 to blocked ids, and the refresh then drops that author's item from the
		// list.
		assertTrue(menu(a, 1, "Bloquer ce membre"));
		assertTrue(confirm("Blocage effectué!"));
		assertEquals("2", api(null, "GET", "/api/users/1.xml").getFirstUser().getBlockedIds());
		// paul's items are left out from now on
		a.refresh();
		assertTrue(waitFor(() -> titles(a.items).equals(Arrays.asList(TopListActivityTest.CADDIE, TopListActivityTest.STUDIO))));
		// After the refresh, position 1 holds the third fixture item. Blocking and then unblocking
		// its author leaves the blocked ids at "2".
		assertTrue(menu(a, 1, "Bloquer ce membre"));
		assertTrue(confirm("Blocage effectué!"));
		assertTrue(menu(a, 1, "Débloquer ce membre"));
		assertTrue(confirm("Déblocage effectué!"));
		assertEquals("2", api(null, "GET", "/api/users/1.xml").getFirstUser().getBlockedIds());
	}

	@Test
	public void deleteOnlyOwnItem() throws Exception {
		login("marie", "secret1");
		TopListActivity a = tops();
		// The delete entry is missing on another member's item and present only on the logged-in
		// member's own item at position 0.
		assertFalse(menu(a, 1, "Supprimer"));
		Item caddie = a.items.get(0);
		assertTrue(menu(a, 0, "Supprimer"));
		assertTrue(confirm("Supprimé!"));
		// The deleted item's GET now reports 404, and the list has dropped it without a reload.
		assertEquals("404", api(null, "GET", "/api/items/" + caddie.getId() + ".xml").getStatus());
		assertEquals(Arrays.asList(TopListActivityTest.PLEIN, TopListActivityTest.STUDIO), titles(a.items));
		// The list view's count is the two remaining items plus two non-item rows.
		assertEquals(2 + 2, a.itemsListView.getCount());
	}
}
