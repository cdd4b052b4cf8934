// The RennoMex SDK against the ad stand-in: views, dialogs, interstitials, links, and its io helpers.
package fr.rennomex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.renrora.android.engine.AppTestCase;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import fr.rennomex.dialog.EGSDialog;
import fr.rennomex.io.FileUtils;
import fr.rennomex.io.HttpClient;
import fr.rennomex.view.EGSView;

import stubs.server.ApiServer;

public class EGSInstanceTest extends AppTestCase {

	/**
	 * The media base of pid 1 on the ad host; the sid and the resource name follow.
	 */
	static final String MEDIA = "http://ads.example/serv/media/1/";

	/**
	 * A fresh activity, set up for each test, is the context for the SDK instance and receives the
	 * intents it starts.
	 */
	Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	EGSInstance egs = new EGSInstance(activity);

	/**
	 * Returns the first child of an ad view, or null while the view has not been filled yet.
	 */
	static View child(View v) {
		return ((EGSView) v).getChildCount() > 0 ? ((EGSView) v).getChildAt(0) : null;
	}

	@Test
	public void viewShowsTheImageAdAndItsLinkOrNothing() throws Exception {
		// Tasks run one after the other: once the last view is filled, the empty answer's view is done.
		View none = egs.getView(activity, 9, 9), image = egs.getView(activity, 1, 1, 48.85, 2.35);
		// pid 9, sid 9 gets an empty 200 answer, so that view stays without children.
		assertTrue(waitFor(() -> child(image) instanceof ImageView));
		assertEquals(0, ((EGSView) none).getChildCount());
		assertNotNull(((ImageView) child(image)).getDrawable());
		// A tap on a filled view starts an ACTION_VIEW intent for the link in the pub XML.
		image.performClick();
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("http://www.network.example/", open.getDataString());
		// No view is made without an activity.
		assertNull(egs.getView(null, 1, 1));
	}

	@Test
	public void twoBannersOfOneSlotOnAFirstStartEachShowTheImage() throws Exception {
		// An ad server whose second media download stalls after its headers until the first banner is drawn.
		ApiServer.stop();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// The banner image is 320 by 50 pixels; its width is checked at the end.
		Bitmap.createBitmap(320, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		CountDownLatch stalled = new CountDownLatch(1), drawn = new CountDownLatch(1);
		AtomicInteger downloads = new AtomicInteger();
		// Port 80 is free again because the shared server was stopped just before.
		HttpServer server = HttpServer.create(new InetSocketAddress(80), 0);
		server.createContext("/", ex -> {
			boolean media = ex.getRequestURI().getPath().endsWith(".png");
			byte[] body = media ? png.toByteArray() : "<pub><image>http://ads.example/media.png</image></pub>".getBytes();
			ex.getResponseHeaders().set("Content-Type", media ? "image/png" : "text/xml");
			ex.sendResponseHeaders(200, body.length);
			// Only the second .png download stalls; the pub XML requests and the first download
			// are sent whole.
			boolean stall = media && downloads.incrementAndGet() == 2;
			// On the stalled download the headers go out with the full length, but no body bytes
			// yet.
			int sent = stall ? 0 : body.length;
			ex.getResponseBody().write(body, 0, sent);
			if (stall) {
				ex.getResponseBody().flush();
				stalled.countDown();
				try {
					// The handler holds the rest of the body for up to 10 seconds, until the test
					// releases it after the first banner is drawn.
					drawn.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
			}
			// Sends what is left of the body: all of it after a stall, nothing otherwise.
			ex.getResponseBody().write(body, sent, body.length - sent);
			ex.close();
		});
		// A cached pool keeps the stalled handler from holding up the other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		try {
			// Both views ask for the same pid and sid, so both need the same media file.
			View first = egs.getView(activity, 1, 1), second = egs.getView(activity, 1, 1, 47.21, -1.55);
			assertTrue(stalled.await(10, TimeUnit.SECONDS));
			Thread.sleep(300); // time for the second task to open its file
			// The first banner has to appear while the second download is still stalled.
			assertTrue(waitFor(() -> child(first) instanceof ImageView));
			drawn.countDown();
			assertTrue(waitFor(() -> child(second) instanceof ImageView));
			// Both banners must decode the full 320-pixel image, and not a cut file.
			for (View banner : new View[] { first, second })
				assertEquals(320, ((BitmapDrawable) ((ImageView) child(banner)).getDrawable()).getBitmap().getWidth());
		} finally {
			// Releases the stalled handler even when an assertion fails, so the server can stop.
			drawn.countDown();
			server.stop(0);
		}
	}

	@Test
	public void viewShowsTheZippedHtmlAd() throws Exception {
		// sid 2 of pid 1 is the zipped HTML page.
		View html = egs.getView(activity, 1, 2);
		assertTrue(waitFor(() -> child(html) instanceof WebView));
		// The zip is unpacked into a folder named after pid and sid, and its index.html is loaded
		// into a WebView.
		assertTrue(shadowOf((WebView) child(html)).getLastLoadedUrl().endsWith("egsmedia_1_2_html/index.html"));
	}

	@Test
	public void dialogIsFilledAndInterstitialShowsOnlyWithAnAd() throws Exception {
		// getDialog returns a dialog that is filled but not shown.
		Dialog dialog = egs.getDialog(activity, 1, 1);
		// No ad is found for pid 9, so this interstitial is never shown.
		egs.startInterstitial(activity, 9, 9);
		egs.startInterstitial(activity, 1, 1, 48.85, 2.35);
		assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null));
		assertNotSame(dialog, ShadowDialog.getLatestDialog());
		// Only the interstitial that has an ad is shown, and it is a different dialog from the one
		// getDialog returned.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertFalse(dialog.isShowing());
		// The dialog's view is filled even though the dialog was never shown.
		assertTrue(child(((EGSDialog) dialog).getEGSView()) instanceof ImageView);
		// A tap on the interstitial opens its link and closes it.
		Dialog shown = ShadowDialog.getLatestDialog();
		((EGSDialog) shown).getEGSView().performClick();
		assertEquals("http://www.network.example/", shadowOf(activity).getNextStartedActivity().getDataString());
		assertFalse(shown.isShowing());
	}

	@Test
	public void interLinksNameAnInterstitial() throws Exception {
		// The inter link with pid 1 and sid 2 becomes that slot's j URL, with v=9 and a
		// percent-encoded JSON filter.
		assertEquals(MEDIA + "2/j?v=9&filtre=%7B%22os%22%3A%22androidSDK%22%7D", ESGMediaStaticURL.getLinkURL("inter://?1-2"));
		// Any other link is returned unchanged.
		assertEquals("http://a.example/", ESGMediaStaticURL.getLinkURL("http://a.example/"));
		// filterInterURL gives null for links that are not inter links.
		assertNull(ESGMediaStaticURL.filterInterURL("http://a.example/"));
		// A tap on an ad whose link is inter://?pid-sid opens that interstitial.
		EGSView view = new EGSView(activity, egs, null);
		// With no image or HTML content set, the view holds only the link.
		view.setContent(null, null, "inter://?1-1");
		view.performClick();
		assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
		// No activity is started: the link opened an interstitial inside the app.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void httpClientReadsAnswersAndStoresMedia() throws Exception {
		HttpClient http = new HttpClient(activity);
		activity.getApplicationInfo().targetSdkVersion = 24; // from which files readable by every app are refused
		assertTrue(http.getString(MEDIA + "1/j").contains("<image>" + MEDIA + "1/media.png</image>"));
		File png = new File(activity.getFilesDir(), "a"), zip = new File(activity.getFilesDir(), "b");
		// storeFile returns the answer's Content-Type once the body has been written to the file.
		assertEquals("image/png", http.storeFile(MEDIA + "1/media.png", png));
		assertEquals(320, BitmapFactory.decodeFile(png.getPath()).getWidth());
		// A zipped page is served as text/html, so the type only has to begin with the zip content
		// type.
		assertTrue(http.storeFile(MEDIA + "2/media.zip", zip).startsWith(HttpClient.ZIP_FILECONTENTTYPE));
		// A 404 gives null instead of a body.
		assertNull(http.getString("http://ads.example/uploads/none.png"));
		// The next answer still comes after a refused one, read in the charset its Content-Type names.
		assertTrue(http.getString("http://www.renrora.com/api/items.xml").contains("Des pâtes"));
	}

	static boolean isOpen(File f) throws Exception {
		// Each entry in /proc/self/fd is a link to an open file; this check works only where /proc
		// exists.
		for (String fd : new File("/proc/self/fd").list())
			if (Files.isSymbolicLink(Paths.get("/proc/self/fd", fd)) && Files.readSymbolicLink(Paths.get("/proc/self/fd", fd)).toString().startsWith(f.getPath())) // even once deleted
				return true;
		return false;
	}

	@Test
	public void storeFileFailsOnAFailedOrCutDownloadAndClosesTheFile() throws Exception {
		HttpClient http = new HttpClient(activity);
		File media = new File(activity.getFilesDir(), "m");
		// A 404 must give null and leave no handle open on the target file.
		assertNull(http.storeFile("http://ads.example/uploads/none.png", media));
		assertFalse(isOpen(media));
		// The connection drops after 10 of the 100 bytes announced.
		try (ServerSocket server = new ServerSocket(0)) {
			// A one-shot server thread answers the single request storeFile makes.
			new Thread(() -> {
				try (Socket s = server.accept()) {
					// Reads the request up to the blank line that ends its headers.
					for (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream())); !in.readLine().isEmpty(););
					// Announces 100 bytes, sends 10, and the socket then closes when the try block
					// ends.
					s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Type: image/png\r\nContent-Length: 100\r\n\r\n0123456789".getBytes());
				} catch (Exception e) {
				}
			}).start();
			// The body ends short of its Content-Length, so storeFile must give null.
			assertNull(http.storeFile("http://ads.example:" + server.getLocalPort() + "/cut.png", media));
		}
		// The target file must be closed after the cut download as well.
		assertFalse(isOpen(media));
	}

	@Test
	public void fileUtilsUnzipsTheHtmlAndScalesBitmapsDown() throws Exception {
		File zip = new File(activity.getCacheDir(), "z.zip"), dir = new File(activity.getCacheDir(), "z");
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
			// Every entry sits under pub/, which the unzip drops; the last entry climbs out of the
			// target folder through ../.
			for (String name : new String[] { "pub/img/a.png", "pub/index.html", "pub/img/b.png", "pub/../../evil.txt" }) {
				z.putNextEntry(new ZipEntry(name));
				z.write(name.getBytes());
			}
		}
		// Unpacks the zip into the target folder, with the pub/ prefix removed as the next two
		// checks show.
		FileUtils.unZipspec(zip.getPath(), dir.getPath());
		// Each entry's content is its own name, which shows the file came from that entry.
		assertEquals("pub/index.html", new String(java.nio.file.Files.readAllBytes(new File(dir, "index.html").toPath())));
		assertTrue(new File(dir, "img/a.png").isFile() && new File(dir, "img/b.png").isFile());
		// The entry that climbs out of the target folder must not be written into the cache
		// folder.
		assertFalse(new File(activity.getCacheDir(), "evil.txt").exists());
		DisplayMetrics m = activity.getResources().getDisplayMetrics();
		File big = new File(activity.getCacheDir(), "big.png"), small = new File(activity.getCacheDir(), "small.png");
		// Twice as wide as the screen, with a 2:1 width to height ratio.
		Bitmap.createBitmap(m.widthPixels * 2, m.widthPixels, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(big));
		Bitmap.createBitmap(10, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(small));
		Bitmap b = FileUtils.optimizedBitmap(activity, big.getPath());
		// Scaled down to the screen width, keeping the ratio: a 480-pixel-wide screen gives
		// 960x480, reduced to 480x240.
		assertEquals(m.widthPixels, b.getWidth());
		assertEquals(m.widthPixels / 2, b.getHeight());
		// A bitmap narrower than the screen keeps its size.
		assertEquals(20, FileUtils.optimizedBitmap(activity, small.getPath()).getHeight());
		// A missing file gives null.
		assertNull(FileUtils.optimizedBitmap(activity, new File(dir, "none.png").getPath()));
	}
}
