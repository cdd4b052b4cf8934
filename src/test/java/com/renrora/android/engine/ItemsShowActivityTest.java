// The item screen: opened from a list or by id, with its image, tags, comments, votes, sharing, flag or delete, author bar, full image and menu.
package com.renrora.android.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renrora.api.Renrora;
import com.renrora.api.pojo.Comment;
import com.renrora.api.pojo.Item;
import com.renrora.api.pojo.User;

import org.junit.Test;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Each test first calls session, which returns a Renrora (the null pair is used where no member is
 * needed). It then opens the item screen, either by list position through openFromTops or by
 * item_id, drives its views, and checks the screen and, through call, what the API stored.
 */
public class ItemsShowActivityTest extends AppTestCase {

	/** Opens the Tops list's item at that position as its row does (seed, newest first: marie's, paul's, lucie's, paul's), once its comments are in. */
	static ItemsShowActivity openFromTops(int position) throws Exception {
		// The intent below carries only a list class name and a position, so the item shown comes
		// from this shared topItems list, which must be filled before the screen opens.
		RenroraTabActivity.topItems = call("GET", "/api/items.xml", "since", "realtime").getItems();
		// The context is given as Class.toString(), the class name prefixed with "class ", not
		// getName().
		Intent intent = new Intent().putExtra("context_class_name", TopListActivity.class.toString()).putExtra("item_position", position);
		ItemsShowActivity a = open(ItemsShowActivity.class, intent);
		// The ad is asked for once the comments are shown.
		assertTrue(waitFor(() -> ((ViewGroup) a.findViewById(R.id.llItemsShow)).getChildCount() > 0));
		return a;
	}

	/**
	 * Presses the positive button of the latest AlertDialog, the confirmation that flag, delete
	 * and comment delete open; it does not wait for the task that follows, so callers wait
	 * themselves.
	 */
	static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void itemFromListShowsImageTagsVotesAndComments() throws Exception {
		// With no session, the flag button reads Signaler, the label a non-author sees.
		session(null, null);
		ItemsShowActivity a = openFromTops(0);
		assertEquals("Mon caddie de fin de mois", text(a, R.id.tvItemsShowTitle));
		assertEquals("Des pâtes, encore des pâtes.", text(a, R.id.tvItemsShowTeaser));
		ImageView image = a.findViewById(R.id.ivItemsShowImage);
		assertTrue(waitFor(() -> image.getDrawable() != null));
		// The 240x180 image is fitted to the screen's width.
		int width = a.getWindowManager().getDefaultDisplay().getWidth();
		// The width is taken from the display, so for a width of 480 the height asserted next is
		// 480 * 180 / 240 = 360, with integer division dropping any remainder.
		assertEquals(width, image.getLayoutParams().width);
		assertEquals(width * 180 / 240, image.getLayoutParams().height);
		ViewGroup tagRow = (ViewGroup) ((ViewGroup) a.findViewById(R.id.llTags)).getChildAt(0);
		assertEquals("#soldes", ((TextView) tagRow.getChildAt(0)).getText().toString());
		assertEquals("#budget", ((TextView) tagRow.getChildAt(1)).getText().toString());
		assertEquals("2", text(a, R.id.tvVoteForValue));
		assertEquals("1 commentaire", text(a, R.id.tvItemsShowCommentsCount));
		assertEquals("@marie", text(a, R.id.userbarName));
		assertEquals("Signaler", text(a, R.id.btnFlagsCreateItem));
		// The adapter has one row more than the item's comments: one comment gives two rows, and
		// the comments start at position 1.
		assertEquals(2, ((ListView) a.findViewById(R.id.lvItemsShowComments)).getAdapter().getCount());
	}

	@Test
	public void tagOpensTheItemSearch() throws Exception {
		session(null, null);
		// Position 1 is paul's item, whose second tag is the one clicked below.
		ItemsShowActivity a = openFromTops(1);
		// Cleared so that the wait below can only pass on the value the search screen loads.
		RenroraTabActivity.searchItems = null;
		((ViewGroup) ((ViewGroup) a.findViewById(R.id.llTags)).getChildAt(0)).getChildAt(1).performClick();
		Intent search = shadowOf(a).getNextStartedActivity();
		assertEquals(SearchListActivity.class.getName(), search.getComponent().getClassName());
		assertEquals("voiture", search.getStringExtra("query"));
		open(SearchListActivity.class, search);
		// Searching that tag finds exactly one item, the one the tag came from.
		assertTrue(waitFor(() -> RenroraTabActivity.searchItems != null && RenroraTabActivity.searchItems.size() == 1));
		assertEquals("Le plein à 120 euros", RenroraTabActivity.searchItems.get(0).getTitle());
	}

	@Test
	public void openedByIdSwitchesToTheItemsService() throws Exception {
		Renrora r = session("marie", "secret1");
		Item posted = call("POST", "/api/items.xml", "title", "Un tweet", "body", "Bonjour", "from", "android_official_twituu").getFirstItem();
		// Only the id is given here, so the screen loads the item itself; the wait covers that
		// load.
		ItemsShowActivity a = open(ItemsShowActivity.class, new Intent().putExtra("item_id", posted.getId()));
		assertTrue(waitFor(() -> text(a, R.id.tvItemsShowTitle).equals("Un tweet")));
		// The item posted with that from value makes the shared session switch to service 28,
		// whose name then titles the screen.
		assertEquals(28, r.getCurrentService().getId());
		assertEquals("Twituu", text(a, R.id.titleBarTitle));
		// A quote: no image, no tag.
		assertEquals(ImageView.GONE, a.findViewById(R.id.ivItemsShowImage).getVisibility());
		assertEquals(TextView.GONE, a.findViewById(R.id.tvTagsLabel).getVisibility());
		assertEquals("Pas de commentaire.", text(a, R.id.tvItemsShowCommentsCount));
		assertEquals(ViewGroup.GONE, a.findViewById(R.id.rlLoading).getVisibility());
		assertTrue(waitFor(() -> ((ViewGroup) a.findViewById(R.id.llItemsShow)).getChildCount() > 0));

		// For an id the server does not have, the screen shows a toast and finishes instead of
		// staying open empty.
		ItemsShowActivity missing = open(ItemsShowActivity.class, new Intent().putExtra("item_id", "999"));
		assertTrue(waitFor(missing::isFinishing));
		assertEquals("Contribution non trouvée ou supprimée", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void commentsAreAddedAndTheirAuthorDeletesThem() throws Exception {
		// paul comments on marie's item, the first one in Tops.
		session("paul", "secret2");
		ItemsShowActivity a = openFromTops(0);
		ListView list = a.findViewById(R.id.lvItemsShowComments);
		EditText body = a.findViewById(R.id.etItemsShowCommentBody);
		body.setText("Moi aussi");
		a.findViewById(R.id.btnItemsShowCommentsCreate).performClick();
		// Three rows: the extra row, the seed comment and the new one; the server then holds two
		// comments.
		assertTrue(waitFor(() -> list.getAdapter().getCount() == 3));
		// The body field is emptied once the comment is sent.
		assertEquals("", body.getText().toString());
		String itemId = RenroraTabActivity.topItems.get(0).getId();
		assertEquals(2, call("GET", "/api/comments.xml", "item_id", itemId).getComments().size());

		// The new comment's row at position 2 is built with getView to reach its delete button;
		// paul is its author.
		list.getAdapter().getView(2, null, list).findViewById(R.id.btnCommentsDestroy).performClick();
		confirm();
		assertTrue(waitFor(() -> list.getAdapter().getCount() == 2));
		// After the delete, the seed comment is back alone at position 1.
		assertEquals("Même menu chez moi @lucie !", ((Comment) list.getAdapter().getItem(1)).getBody());
		assertEquals(1, call("GET", "/api/comments.xml", "item_id", itemId).getComments().size());

		// An empty comment gets the server's error and the list stays.
		a.onBtnCommentsCreateClicked(null);
		assertTrue(toast("Le commentaire est vide\n"));
		assertEquals(2, list.getAdapter().getCount());
	}

	@Test
	public void voteMovesTheCountOnceThenGivesTheServersError() throws Exception {
		// lucie votes on paul's item at position 1, whose count starts at 1.
		session("lucie", "secret3");
		ItemsShowActivity a = openFromTops(1);
		assertEquals("1", text(a, R.id.tvVoteForValue));
		a.findViewById(R.id.llVoteFor).performClick();
		assertTrue(waitFor(() -> text(a, R.id.tvVoteForValue).equals("2")));
		// The vote button stays enabled after a vote, so the second click reaches the server,
		// which refuses it and leaves the count at 2.
		assertTrue(a.findViewById(R.id.llVoteFor).isEnabled());
		a.findViewById(R.id.llVoteFor).performClick();
		assertTrue(toast("Vous avez déjà voté pour cet item\n"));
		assertEquals("2", text(a, R.id.tvVoteForValue));

		// Position 3 is paul's other item; after a vote against, the same count view reads 0.
		ItemsShowActivity against = openFromTops(3);
		against.llVoteAgainstClicked(null);
		assertTrue(toast("Vous avez voté !"));
		assertEquals("0", text(against, R.id.tvVoteForValue));
		against.llVoteAgainstClicked(null);
		assertTrue(toast("Vous avez déjà voté pour cet item\n"));
	}

	@Test
	public void voteAndCommentsAskedBeforeEitherIsSentEachSendTheirOwn() throws Exception {
		session("lucie", "secret3");
		ItemsShowActivity a = openFromTops(1);
		Item item = RenroraTabActivity.topItems.get(1);
		// Until runAll, AsyncTasks queue on this paused executor, so the vote task and the
		// comments task are both pending at once.
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		a.llVoteForClicked(null);
		a.taskCommentsIndex(item);
		// Runs both queued tasks in the order they were submitted.
		background.runAll();
		// The toast is the vote's own success message, even though the comments task finishes in
		// the same round.
		assertTrue(waitFor(() -> ShadowToast.showedToast("Vous avez voté ! Pensez a partager sur Facebook !")));
		// The stored count is read back from the API, independently of the screen.
		assertEquals("2", call("GET", Renrora.getUriItem(item.getId())).getFirstItem().getVoteForCount());
	}

	@Test
	public void shareOffersFacebookTwitterSmsAndMail() throws Exception {
		Renrora r = session("paul", "secret2");
		ItemsShowActivity a = openFromTops(0);
		// Each share text is expected to end with this short link built from the item's id.
		String link = "http://short.example/" + RenroraTabActivity.topItems.get(0).getId();
		a.findViewById(R.id.btnItemsShowShare).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The share dialog's entries, in order: Facebook, Twitter, SMS, mail.
		shadowOf(dialog).clickOnItem(0);
		assertTrue(r.mFacebook.isSessionValid());
		assertEquals("Partage sur Facebook terminé", ShadowToast.getTextOfLatestToast());
		shadowOf(dialog).clickOnItem(1);
		Intent twitter = shadowOf(a).getNextStartedActivity();
		assertTrue(twitter.getDataString().startsWith("http://twitter.com/home?status="));
		assertTrue(twitter.getData().getQueryParameter("status").endsWith(link));
		shadowOf(dialog).clickOnItem(2);
		// The SMS body is the title, a space, then the link.
		assertEquals("Mon caddie de fin de mois " + link, shadowOf(a).getNextStartedActivity().getStringExtra("sms_body"));
		shadowOf(dialog).clickOnItem(3);
		// The started intent wraps the mail intent under EXTRA_INTENT, as a chooser does.
		Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("mailto:", mail.getDataString());
		assertEquals("Mon caddie de fin de mois", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		// Without a session, nothing is shared.
		r.clearSession(a);
		shadowOf(dialog).clickOnItem(1);
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals("Veuillez d'abord vous connecter depuis l'onglet \"Moi\".", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void othersFlagTheItemItsAuthorDeletesIt() throws Exception {
		// lucie is not the author, so her press flags the item and the screen stays open.
		session("lucie", "secret3");
		ItemsShowActivity a = openFromTops(0);
		a.findViewById(R.id.btnFlagsCreateItem).performClick();
		confirm();
		assertTrue(toast("Signalement envoyé, merci."));
		assertFalse(a.isFinishing());

		session("marie", "secret1");
		ItemsShowActivity own = openFromTops(0);
		Item item = RenroraTabActivity.topItems.get(0);
		// For marie, the author, the same button reads X and deletes the item.
		assertEquals("X", text(own, R.id.btnFlagsCreateItem));
		own.findViewById(R.id.btnFlagsCreateItem).performClick();
		confirm();
		// After the delete, the screen finishes itself.
		assertTrue(waitFor(own::isFinishing));
		// item was taken from the list before the delete, so contains checks that this very object
		// left the shared list.
		assertFalse(RenroraTabActivity.topItems.contains(item));
		// The server answers 404 for the deleted item.
		assertEquals("404", call("GET", Renrora.getUriItem(item.getId())).getStatus());
	}

	@Test
	public void authorBarAndImageOpenTheirScreens() throws Exception {
		session(null, null);
		ItemsShowActivity a = openFromTops(0);
		a.findViewById(R.id.userbarName).performClick();
		Intent user = shadowOf(a).getNextStartedActivity();
		assertEquals(UsersShowListActivity.class.getName(), user.getComponent().getClassName());
		// The author bar opens the user page with the author's User as a parcel.
		assertEquals("marie", ((User) user.getParcelableExtra("user")).getLogin());

		a.findViewById(R.id.ivItemsShowImage).performClick();
		Intent full = shadowOf(a).getNextStartedActivity();
		Item item = RenroraTabActivity.topItems.get(0);
		assertEquals(ImageFull.class.getName(), full.getComponent().getClassName());
		// The full image screen gets both the medium and original URLs.
		assertEquals(item.getImageMediumUrl(), full.getStringExtra("medium"));
		assertEquals(item.getImageOriginalUrl(), full.getStringExtra("original"));
	}

	@Test
	public void optionsMenuFollowsTheSession() throws Exception {
		session("paul", "secret2");
		ItemsShowActivity a = openFromTops(0);
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		// paul is not the author: delete is hidden and follow is shown.
		assertFalse(menu.findItem(R.id.cm_items_destroy).isVisible());
		assertTrue(menu.findItem(R.id.cm_follows_create).isVisible());
		shadowOf(a).clickMenuItem(R.id.cm_follows_create);
		// Following from the menu also updates the screen's follow button label.
		assertTrue(waitFor(() -> text(a, R.id.btnUserFollow).equals("Abonné")));
		// The menu is rebuilt so that onCreateOptionsMenu sees the new follow; unfollow now shows.
		menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.cm_follows_destroy).isVisible());

		session("marie", "secret1");
		ItemsShowActivity own = openFromTops(0);
		menu = new RoboMenu(own);
		own.onCreateOptionsMenu(menu);
		// For the author, delete shows and follow is hidden.
		assertTrue(menu.findItem(R.id.cm_items_destroy).isVisible());
		assertFalse(menu.findItem(R.id.cm_follows_create).isVisible());
	}
}
