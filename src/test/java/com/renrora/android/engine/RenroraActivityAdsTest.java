/*
 * Tests the ads placed in a member page's item area. The page of member 2 is opened with no
 * session, and the tests wait for the area to fill. They check the feed ad's image and link, a
 * link of the inter scheme that shows an EGSDialog instead of starting an activity, and the
 * fallback from SwelenAdView to AdView while the API server is stopped, until a feed ad returns.
 */
package com.renrora.android.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.ads.AdView;
import com.swelen.ads.SwelenAdView;

import fr.rennomex.dialog.EGSDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.ApiServer;

/** The ads of the user page, under its items. */
public class RenroraActivityAdsTest extends UsersTestCase {

	private UsersShowListActivity page() throws Exception {
		session(null, null);
		UsersShowListActivity a = open(UsersShowListActivity.class, new Intent().putExtra("user", (android.os.Parcelable) user("2")));
		assertTrue(waitFor(() -> a.llUsersItems.getChildCount() > 0));
		return a;
	}

	/**
	 * Counts the direct children of g that are instances of type, not nested ones.
	 */
	private static int count(ViewGroup g, Class<?> type) {
		int n = 0;
		for (int i = 0; i < g.getChildCount(); i++)
			n += type.isInstance(g.getChildAt(i)) ? 1 : 0;
		return n;
	}

	@Test
	public void feedAdShowsAndOpensItsLink() throws Exception {
		UsersShowListActivity a = page();
		FrameLayout ad = (FrameLayout) a.llUsersItems.getChildAt(0);
		ImageView image = (ImageView) ad.getChildAt(0);
		assertTrue(waitFor(() -> image.getDrawable() != null));
		// The image's tag holds the URL it was loaded from.
		assertEquals("http://ads.example/serv/media/1/1/media.png", image.getTag());
		ad.performClick();
		Intent link = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://www.network.example/", link.getDataString());
	}

	@Test
	public void interLinkStartsTheInterstitial() throws Exception {
		UsersShowListActivity a = page();
		Pub pub = new Pub();
		pub.parse("<pub><image>http://ads.example/serv/media/1/1/media.png</image><link>inter://?1-1</link></pub>");
		ActivityHelper.addPub(a, a.llUsersItems, 0, pub);
		a.llUsersItems.getChildAt(0).performClick();
		assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof EGSDialog && ShadowDialog.getLatestDialog().isShowing()));
		// No activity is started for this link.
		assertEquals(null, shadowOf(a).getNextStartedActivity());
	}

	/** No feed answer: Swelen, whose error adds AdMob once; the next round's ad replaces both. */
	@Test
	public void swelenErrorFallsBackToAdmob() throws Exception {
		UsersShowListActivity a = page();
		// With the server stopped, the feed gets no answer.
		ApiServer.stop();
		a.displayAd();
		assertTrue(waitFor(() -> count(a.llUsersItems, AdView.class) > 0));
		assertEquals(0, count(a.llUsersItems, FrameLayout.class));
		assertEquals(1, count(a.llUsersItems, SwelenAdView.class));
		// Reports the no-ad error directly; idling the main looper runs any work it posted, and
		// there is still a single AdView.
		a.onAdError(a.swelenAdView, SwelenAdView.ERR_NO_AD_FOUND);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(1, count(a.llUsersItems, AdView.class));
		ApiServer.start(80);
		a.displayAd();
		assertTrue(waitFor(() -> count(a.llUsersItems, FrameLayout.class) == 1));
		// The feed ad is then the only child, so the earlier ads were removed.
		assertEquals(1, a.llUsersItems.getChildCount());
	}
}
