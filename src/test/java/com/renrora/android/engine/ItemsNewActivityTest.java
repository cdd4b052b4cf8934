// The new item form: fields by the service's type, image picker, text or image shared by another app, submit.
package com.renrora.android.engine;

import static com.renrora.android.engine.ItemsShowActivityTest.call;
import static com.renrora.android.engine.ItemsShowActivityTest.session;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.renrora.api.Renrora;
import com.renrora.api.pojo.Item;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class ItemsNewActivityTest extends AppTestCase {

	/** The gallery's MediaStore: a content URI's "path" query parameter is the image's file (DATA column). */
	public static class Gallery extends ContentProvider {
		public boolean onCreate() { return true; }
		/**
		 * Answers any query with one row whose single column holds the URI's path parameter, under
		 * whatever projection the caller asks for. A URI without that parameter yields a row
		 * holding null, which is how the no-file case below is built.
		 */
		public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(projection);
			c.addRow(new Object[] { uri.getQueryParameter("path") });
			return c;
		}
		/**
		 * Every URI reports a PNG type, whatever it points to.
		 */
		public String getType(Uri uri) { return "image/png"; }
		/**
		 * The write methods change nothing and return null or 0.
		 */
		public Uri insert(Uri uri, ContentValues v) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * Writes a 50 x 40 PNG of one colour into the cache dir, always under the same name, so each
	 * call replaces the previous picture. Tests later recognise the uploaded image by its width
	 * and the colour of a pixel.
	 */
	static File picture(int colour) throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
		Bitmap bitmap = Bitmap.createBitmap(50, 40, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(colour);
		try (FileOutputStream out = new FileOutputStream(f)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	static void fill(Activity a, int id, String value) {
		((EditText) a.findViewById(id)).setText(value);
	}

	/** Submits and waits for the form to close. */
	static void submit(ItemsNewActivity a) throws InterruptedException {
		// Fails unless the form closes within waitFor's 10 s. RESULT_OK shows the activity set its
		// result before finishing.
		a.findViewById(R.id.btnItemsNewSubmit).performClick();
		assertTrue(waitFor(a::isFinishing));
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
	}

	@Test
	public void picturePickedAndSubmittedIsOnTheServerWithItsImage() throws Exception {
		Renrora r = session("lucie", "secret3");
		ItemsNewActivity a = open(ItemsNewActivity.class, null);
		// With the session's default service, the form is the picture form: a title and an image
		// button, but no URL field or character counter.
		assertEquals("Créer un(e) photo", text(a, R.id.tvItemsNewMainTitle));
		assertTrue(shown(a, R.id.etItemsNewTitle) && shown(a, R.id.btnItemsNewImage));
		assertFalse(shown(a, R.id.etItemsNewUrl) || shown(a, R.id.tvItemsNewCounter));
		// A picture needs its image.
		a.findViewById(R.id.btnItemsNewSubmit).performClick();
		// Submitting without an image is refused at once with a toast naming the required fields.
		assertEquals("Renseignez d'abord tous les champs obligatoire *.", ShadowToast.getTextOfLatestToast());

		a.findViewById(R.id.btnItemsNewImage).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		assertEquals("image/*", pick.intent.getType());
		// The picker is never launched: the shadow hands the file URI back as the result of that
		// very intent, as a gallery would.
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(0xff00ff00))));
		assertEquals("image récupérée", text(a, R.id.tvItemsNewImageInfos));
		fill(a, R.id.etItemsNewTitle, "Mon frigo");
		fill(a, R.id.etItemsNewBody, "Vide.");
		fill(a, R.id.etItemsNewTagNames, "frigo faim");
		a.findViewById(R.id.btnItemsNewSubmit).performClick();
		// Right after the click, before the looper runs, the button is already disabled and shows
		// the sending label.
		assertFalse(a.findViewById(R.id.btnItemsNewSubmit).isEnabled());
		assertEquals("Envoi en cours...", text(a, R.id.btnItemsNewSubmit));
		assertTrue(waitFor(a::isFinishing));
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());

		// The item is read back through the API. Its body is returned as the teaser and its tags
		// as one space-separated string.
		Item item = call("GET", "/api/items.xml", "since", "realtime").getFirstItem();
		assertEquals("Mon frigo", item.getTitle());
		assertEquals("Vide.", item.getTeaser());
		assertEquals("frigo faim", item.getTagsString());
		assertEquals("lucie", item.getUser().getLogin());
		// The new item is also first among the current user's own items.
		assertEquals("Mon frigo", call("GET", r.getUriCurrentUser(), "items", "true").getFirstItem().getTitle());
		Bitmap served = RenroraTabActivity.imageLoader.getBitmap(item.getImageUrl());
		// A width of 50 and the pixel colour show that the served image is the picked file, at its
		// full width.
		assertEquals(50, served.getWidth());
		assertEquals(0xff00ff00, served.getPixel(5, 5));
	}

	@Test
	public void twituuQuoteFormCountsIts140Characters() throws Exception {
		// Service 28 gives the quote form: no title or image button, a required text and a
		// character counter.
		session("lucie", "secret3").setServiceById(28);
		ItemsNewActivity a = open(ItemsNewActivity.class, null);
		assertEquals("Créer un(e) discussion", text(a, R.id.tvItemsNewMainTitle));
		assertEquals("* Texte", text(a, R.id.tvItemsNewBody));
		assertFalse(shown(a, R.id.etItemsNewTitle) || shown(a, R.id.btnItemsNewImage));
		TextView counter = a.findViewById(R.id.tvItemsNewCounter);
		fill(a, R.id.etItemsNewBody, "abc");
		// The counter is 140 minus the text's length, so "abc" leaves 137, shown in grey.
		assertEquals("137 caractères restant", counter.getText().toString());
		assertEquals(a.getResources().getColor(R.color.grey), counter.getCurrentTextColor());
		// new String(new char[150]) holds 150 NUL characters, turned here into 150 x's, so the
		// counter reads 140 - 150 = -10 and turns red.
		fill(a, R.id.etItemsNewBody, new String(new char[150]).replace('\0', 'x'));
		assertEquals("-10 caractères restant", counter.getText().toString());
		assertEquals(a.getResources().getColor(R.color.red), counter.getCurrentTextColor());

		// The other quote services have no counter.
		RenroraTabActivity.renrora.setServiceById(6);
		assertFalse(shown(open(ItemsNewActivity.class, null), R.id.tvItemsNewCounter));
	}

	@Test
	public void sharedTextFillsTheFormAndIsSent() throws Exception {
		session("lucie", "secret3").setServiceById(28);
		Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TITLE, "Vu ce matin")
				.putExtra(Intent.EXTRA_TEXT, "Regardez http://www.site.example/page ici");
		ItemsNewActivity a = open(ItemsNewActivity.class, share);
		// A quote takes the title as its text too.
		assertEquals("Vu ce matin", text(a, R.id.etItemsNewBody));
		// Only the http URL is extracted from the shared text into the URL field; the words around
		// it are dropped.
		assertEquals("http://www.site.example/page", text(a, R.id.etItemsNewUrl));
		submit(a);
		Item item = call("GET", "/api/items.xml").getFirstItem();
		assertEquals("Vu ce matin", item.getTitle());
		assertEquals("http://www.site.example/page", item.getUrl());
		// On the server the quote's text became the item's title, and the item belongs to the
		// selected service, 28.
		assertEquals("28", item.getSiteId());
	}

	@Test
	public void sharedImageIsSentWithTheSavedSessionOnAColdStart() throws Exception {
		// The session is saved to the app's storage and the shared client cleared, so the form
		// must restore the member's session from storage, as after a cold start.
		session("paul", "secret2").saveSession(RuntimeEnvironment.getApplication());
		RenroraTabActivity.renrora = null; // the app isn't running
		Robolectric.setupContentProvider(Gallery.class, "media");
		// The path query parameter carries the picture's file, which Gallery returns as the
		// image's DATA column.
		Uri stream = Uri.parse("content://media/external/images/media/7?path=" + Uri.encode(picture(0xff0000ff).getPath()));
		ItemsNewActivity a = open(ItemsNewActivity.class, new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, stream));
		assertEquals("image récupérée", text(a, R.id.tvItemsNewImageInfos));
		submit(a);
		Item item = call("GET", "/api/items.xml").getFirstItem();
		assertEquals("paul", item.getUser().getLogin());
		// The pixel colour shows that the shared file was the one uploaded, under the restored
		// member's login.
		assertEquals(0xff0000ff, RenroraTabActivity.imageLoader.getBitmap(item.getImageUrl()).getPixel(5, 5));
	}

	@Test
	public void sharedImageSurvivesARecreation() throws Exception {
		session("lucie", "secret3");
		Robolectric.setupContentProvider(Gallery.class, "media");
		Uri stream = Uri.parse("content://media/external/images/media/9?path=" + Uri.encode(picture(0xffff0000).getPath()));
		ActivityController<ItemsNewActivity> c = Robolectric.buildActivity(ItemsNewActivity.class,
				new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, stream)).setup();
		// recreate destroys the activity and builds it again from its saved state. The image info
		// still showing afterwards proves the shared image survived.
		c.recreate();
		assertEquals("image récupérée", text(c.get(), R.id.tvItemsNewImageInfos));
		fill(c.get(), R.id.etItemsNewTitle, "Mon frigo");
		submit(c.get());
		Item item = call("GET", "/api/items.xml").getFirstItem();
		assertEquals("Mon frigo", item.getTitle());
		assertEquals(0xffff0000, RenroraTabActivity.imageLoader.getBitmap(item.getImageUrl()).getPixel(5, 5));
	}

	@Test
	public void serverErrorKeepsTheFormOpen() throws Exception {
		session("lucie", "secret3").setServiceById(28);
		// The shared text is an ftp link. The server refuses it, and its error text comes back as
		// the toast with a trailing newline.
		ItemsNewActivity a = open(ItemsNewActivity.class, new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "ftp://files.example/a"));
		fill(a, R.id.etItemsNewBody, "Mon lien");
		a.findViewById(R.id.btnItemsNewSubmit).performClick();
		assertTrue(waitFor(() -> "Lien non valide\n".equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(a.isFinishing());
		// After the failure the form stays open, and the button is enabled again with its normal
		// label.
		assertTrue(a.findViewById(R.id.btnItemsNewSubmit).isEnabled());
		assertEquals("Envoyer", text(a, R.id.btnItemsNewSubmit));
		// The text typed before the failed submit is kept.
		assertEquals("Mon lien", text(a, R.id.etItemsNewBody));
	}

	@Test
	public void formStaysUsableWithAnImageWithoutFileAndAfterThePicker() throws Exception {
		session("lucie", "secret3");
		Robolectric.setupContentProvider(Gallery.class, "media");
		// This URI has no path parameter, so Gallery answers with a null file.
		Uri noFile = Uri.parse("content://media/external/images/media/8");
		// A shared image, then a picked one, whose provider gives no file: the picture still needs its image.
		ItemsNewActivity a = open(ItemsNewActivity.class, new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, noFile));
		fill(a, R.id.etItemsNewTitle, "Mon frigo");
		a.findViewById(R.id.btnItemsNewSubmit).performClick();
		assertEquals("Renseignez d'abord tous les champs obligatoire *.", ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.btnItemsNewImage).performClick();
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(noFile));
		// Picking that URI leaves the image info empty instead of reporting an image.
		assertEquals("", text(a, R.id.tvItemsNewImageInfos));

		// Back from the picker, the shared title doesn't replace the one typed.
		ActivityController<ItemsNewActivity> c = Robolectric.buildActivity(ItemsNewActivity.class,
				new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TITLE, "Vu ce matin")).setup();
		assertEquals("Vu ce matin", text(c.get(), R.id.etItemsNewTitle));
		fill(c.get(), R.id.etItemsNewTitle, "Mon frigo");
		// pause, stop, restart and resume mimic a return from the picker. The shared extras must
		// not be applied again over the typed title.
		c.pause().stop().restart().resume();
		assertEquals("Mon frigo", text(c.get(), R.id.etItemsNewTitle));
	}
}
