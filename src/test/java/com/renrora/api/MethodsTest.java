// The static calls of Methods against the API replacement.
package com.renrora.api;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.renrora.android.engine.AppTestCase;
import com.renrora.api.pojo.Comment;
import com.renrora.api.pojo.Item;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubs.server.ApiServer;

public class MethodsTest extends AppTestCase {

	static final String API = "http://www.cestlacrise.example/api/";

	@Test
	public void retrieveReadsItemsAndCommentsWithTheirAuthors() {
		// With since=24h the server keeps only items created within the last day and orders them
		// by score (for minus against), newest first on ties.
		ArrayList<Item> items = Methods.retrieveItems(API + "items.xml?since=24h");
		assertEquals(3, items.size());
		Item first = items.get(0);
		assertEquals("Mon caddie de fin de mois", first.getTitle());
		assertEquals("marie", first.getUser().getLogin());
		// The for-votes count comes back as a String, so it is compared with "2" and not with a
		// number.
		assertEquals("2", first.getVoteForCount());
		assertTrue(first.getImageUrl().endsWith(".png"));
		ArrayList<Comment> comments = Methods.retrieveComments(API + "comments.xml?item_id=" + first.getId());
		assertEquals("Même menu chez moi @lucie !", comments.get(0).getBody());
		assertEquals("paul", comments.get(0).getUser().getLogin());
		// Seeded comments are stamped with the time the server read its seed file, so within a
		// test run their age shows as 0 min.
		assertEquals("0 min", comments.get(0).getCreatedSince());
		// The test expects null when asking an items answer for "user" elements, even though each
		// item carries its author.
		assertNull(Methods.retrieve(API + "items.xml", "user"));
	}

	@Test
	public void onlyAStatus200GivesABody() {
		// An unknown item id gets a 404 from the server, and the test expects null for any status
		// other than 200.
		assertNull(Methods.retrieveItems(API + "items/999.xml"));
		// Without credentials the session resource answers 401, so no stream is returned.
		assertNull(Methods.getInputStreamFromUrl(API + "session.xml"));
		ApiServer.stop();
		// With the server stopped the connection fails, and the expected result is null rather
		// than an exception.
		assertNull(Methods.retrieveComments(API + "comments.xml?item_id=4"));
	}

	@Test
	public void createCommentAndPostGiveEmptyOrTheErrors() throws Exception {
		String id = Methods.retrieveItems(API + "items.xml").get(0).getId();
		// The empty string means success; each error message is returned followed by a newline.
		assertEquals("", Methods.createComment(API + "comments.xml", "lucie", "secret3", id, "Pareil", "android"));
		assertEquals("Login ou mot de passe non valide\n", Methods.createComment(API + "comments.xml", "lucie", "x", id, "Pareil", "android"));
		assertEquals("Le commentaire est vide\n", Methods.createComment(API + "comments.xml", "lucie", "secret3", id, "", "android"));
		// Only the first of the three createComment calls passes, so the item gains exactly one
		// comment.
		assertEquals(2, Methods.retrieveComments(API + "comments.xml?item_id=" + id).size());

		// An "image" key sends its file; the new item's image downloads.
		File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "p.png");
		// The PNG bytes are copied into a cache file so that the post below can send them as a
		// file part.
		try (InputStream in = Methods.getInputStreamFromUrl(Methods.retrieveItems(API + "items.xml").get(1).getImageMediumUrl());
				FileOutputStream out = new FileOutputStream(png)) {
			Methods.CopyStream(in, out);
		}
		Bundle params = new Bundle();
		params.putString("title", "Mon vélo");
		params.putString("from", "android_official_cestlacrise");
		// The value is a file path, and Methods.post sends that file's contents rather than the
		// text.
		params.putString("image", png.getPath());
		// "android_official_" is stripped from "from", and the remaining code picks the service
		// the item belongs to.
		assertEquals("", Methods.post(API + "items.xml", "lucie", "secret3", params));
		Bundle vote = new Bundle();
		vote.putString("item_id", id);
		vote.putString("vote", "1");
		assertEquals("Vous avez déjà voté pour cet item\n", Methods.post(API + "votes.xml", "lucie", "secret3", vote));
		// With no since parameter the list is newest first, so the item just posted comes first.
		Item created = Methods.retrieveItems(API + "items.xml").get(0);
		assertEquals("Mon vélo", created.getTitle());
		Bitmap image = Methods.downloadImage(created.getImageUrl());
		// The uploaded file is a seeded image, which the server draws 240 pixels wide.
		assertEquals(240, image.getWidth());
		// The extra "x" names an upload the server does not hold, so it answers 404 and no bitmap
		// is made.
		assertNull(Methods.downloadImage(created.getImageUrl() + "x"));
	}

	@Test
	public void encodeUrlJoinsEncodedPairs() {
		Bundle b = new Bundle();
		assertEquals("", Methods.encodeUrl(null));
		b.putString("q", "pâtes & co");
		// Values are UTF-8 percent-encoded, with spaces sent as '+' and '&' escaped so it cannot
		// split the pair.
		assertEquals("q=p%C3%A2tes+%26+co", Methods.encodeUrl(b));
		b.putString("page", "2");
		// Bundle key order is not fixed, so both orders of the two pairs are accepted.
		assertTrue(Methods.encodeUrl(b).matches("(q=[^&]+&page=2|page=2&q=[^&]+)"));
	}
}
