// The Moi tab: log in and out, profile fields, sub-tabs, compose and the members / invite / edit buttons.
package com.renrora.android.engine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Each test starts the tab host, usually logs in through the form with logIn, then drives the Moi
 * screen's buttons and lists. It checks both the views and the intents the screen starts.
 */
public class ParametersActivityTest extends AppTestCase {

	/** The app's start: the tab host restores the saved session. */
	static void start() {
		// setup runs the whole create, start and resume sequence, so each call is a fresh app
		// start.
		Robolectric.buildActivity(RenroraTabActivity.class).setup();
	}

	/** Starts the app with the pair checked by the API, as the other screens find the session. */
	static void startAs(String login, String password) {
		start();
		// Fails the test at once if the API rejects the pair.
		assertTrue(RenroraTabActivity.renrora.checkCredentials(login, password));
	}

	/**
	 * Fills the form, presses the login button and waits until the logged-in panel becomes
	 * visible, since the check runs in the background.
	 */
	static ParametersActivity logIn(String login, String password) throws Exception {
		start();
		ParametersActivity moi = open(ParametersActivity.class, null);
		fill(moi, login, password);
		moi.findViewById(R.id.btnSetCredentials).performClick();
		assertTrue(waitFor(() -> moi.findViewById(R.id.rlLogged).getVisibility() == View.VISIBLE));
		return moi;
	}

	static void fill(ParametersActivity moi, String login, String password) {
		((EditText) moi.findViewById(R.id.etLogin)).setText(login);
		((EditText) moi.findViewById(R.id.etPassword)).setText(password);
	}

	static View row(ListView lv, int position) {
		// With no convertView passed, a fresh row is inflated each time, outside the list's own
		// layout.
		return lv.getAdapter().getView(position, null, lv);
	}

	@Test
	public void logInShowsProfileAndRestartKeepsSession() throws Exception {
		// With nine logins already counted, this one is the tenth.
		ActivityHelper.addIntPreference(org.robolectric.RuntimeEnvironment.getApplication(), "settings", "autorun_invite_count", 9);
		ParametersActivity moi = logIn("marie", "secret1");
		assertEquals("Bienvenue sur le réseau Renrora marie", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, moi.findViewById(R.id.svNotLogged).getVisibility());
		assertEquals("@marie", text(moi, R.id.userShowInfosLogin));
		// Header, nine fields, footer.
		ListView fields = (ListView) moi.findViewById(R.id.lvUserFields);
		assertEquals(11, fields.getAdapter().getCount());
		// Position 0 is the header, so position 4 is the fourth field.
		assertEquals("Sexe", text(row(fields, 4), R.id.fieldLabel));
		assertEquals("Femme", text(row(fields, 4), R.id.fieldValue));
		assertEquals("Paris", text(row(fields, 5), R.id.fieldValue));
		assertEquals("1", text(row(fields, 8), R.id.fieldValue));
		// The tenth new connection offers the invitation.
		assertEquals("invite", shadowOf(moi).getNextStartedActivity().getStringExtra("screen1"));

		// A second start must still find marie's session and show her profile.
		start();
		assertEquals("marie", RenroraTabActivity.renrora.getLogin());
		ParametersActivity again = open(ParametersActivity.class, null);
		assertEquals(View.VISIBLE, again.findViewById(R.id.rlLogged).getVisibility());
		assertEquals("@marie", text(again, R.id.userShowInfosLogin));
	}

	@Test
	public void badPairShowsErrorAboutPageAndSignUp() throws Exception {
		start();
		ParametersActivity moi = open(ParametersActivity.class, null);
		// Before any login, the about page loads in the web view.
		assertEquals("http://www.renrora.com/pages/about", shadowOf((WebView) moi.findViewById(R.id.wvAbout)).getLastLoadedUrl());
		assertEquals("Retrouvez cestlacrise.example sur le web : http://www.cestlacrise.example", text(moi, R.id.aboutSpeechIntro));
		fill(moi, "marie", "secret2");
		View password = moi.findViewById(R.id.etPassword);
		// Enter on the password field submits the form, like the button does.
		moi.onKey(password, KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertTrue(waitFor(() -> "Login ou mot de passe non valide".equals(ShadowToast.getTextOfLatestToast())));
		// A rejected pair leaves no valid session and keeps the login form shown.
		assertFalse(RenroraTabActivity.renrora.isSessionValid());
		assertEquals(View.VISIBLE, moi.findViewById(R.id.svNotLogged).getVisibility());
		moi.findViewById(R.id.btnSignUp).performClick();
		assertEquals(SignUpActivity.class.getName(), shadowOf(moi).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void subTabsShowItemsNoticesAndMentions() throws Exception {
		ParametersActivity moi = logIn("lucie", "secret3");
		moi.findViewById(R.id.btnItems).performClick();
		// A sub-tab loads in the background, so the test waits for its list to fill.
		assertTrue(waitFor(() -> moi.items.size() == 1));
		assertEquals(View.VISIBLE, moi.findViewById(R.id.lvUserShowItems).getVisibility());
		assertTrue(moi.findViewById(R.id.btnItems).isSelected());
		assertEquals("Visite d'un studio de 9 m²", moi.items.get(0).getTitle());

		// Switching to notices hides the items list and shows the notices list.
		moi.findViewById(R.id.btnNotices).performClick();
		assertTrue(waitFor(() -> moi.notices.size() == 1));
		assertEquals(View.GONE, moi.findViewById(R.id.lvUserShowItems).getVisibility());
		ListView notices = (ListView) moi.findViewById(R.id.lvUserShowNotices);
		assertEquals(View.VISIBLE, notices.getVisibility());
		View first = row(notices, 0);
		assertTrue(text(first, R.id.tvNoticeBody).startsWith("paul vous a cité"));
		first.performClick();
		Intent show = shadowOf(moi).getNextStartedActivity();
		assertEquals(ItemsShowActivity.class.getName(), show.getComponent().getClassName());
		// A notice row opens the item screen by the notice's item id.
		assertEquals(moi.notices.get(0).getItemId(), show.getStringExtra("item_id"));
		// an adapter built without the client renders the same row
		NoticeAdapter plain = new NoticeAdapter(moi, R.layout.notice_row, moi.notices);
		plain.setInflater(moi.getLayoutInflater());
		assertEquals(text(first, R.id.tvNoticeBody), text(plain.getView(0, null, notices), R.id.tvNoticeBody));

		// Called directly; mentions load into their own list.
		moi.refreshMentions();
		assertTrue(waitFor(() -> moi.mentions.size() == 1));
		assertEquals("pings_create", moi.mentions.get(0).getAction());
	}

	@Test
	public void composeSendsDmThatDmsTabShows() throws Exception {
		ParametersActivity moi = logIn("marie", "secret1");
		moi.findViewById(R.id.btnItemsNew).performClick();
		// Entry 0 of the compose dialog starts a direct message; entry 1 starts a new item.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowActivity.IntentForResult compose = shadowOf(moi).getNextStartedActivityForResult();
		// The screen started for a result is built by hand from the recorded intent.
		DmsNewActivity dmNew = Robolectric.buildActivity(DmsNewActivity.class, compose.intent).setup().get();
		((EditText) dmNew.findViewById(R.id.etDmNewToUserLogin)).setText("@paul");
		((EditText) dmNew.findViewById(R.id.etDmsBody)).setText("Un café ?");
		dmNew.findViewById(R.id.btnDmsSubmit).performClick();
		assertTrue(waitFor(dmNew::isFinishing));
		// Feeding that screen's result code back to Moi makes it switch to the DM sub-tab and load
		// the DMs.
		shadowOf(moi).receiveResult(compose.intent, shadowOf(dmNew).getResultCode(), null);
		assertTrue(waitFor(() -> moi.dms.size() == 1));
		assertTrue(moi.findViewById(R.id.btnDM).isSelected());
		ListView dms = (ListView) moi.findViewById(R.id.lvUserShowDms);
		assertEquals(View.VISIBLE, dms.getVisibility());
		View dm = row(dms, 0);
		assertEquals("paul", text(dm, R.id.tvDmUserLogin));
		// A message of one's own is shown with the "Moi: " prefix.
		assertEquals("Moi: Un café ?", text(dm, R.id.tvDmBody));
		dm.performClick();
		// A DM row opens the conversation with the other member's id.
		assertEquals("2", shadowOf(moi).getNextStartedActivity().getStringExtra("user_id"));

		moi.findViewById(R.id.btnItemsNew).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(ItemsNewActivity.class.getName(), shadowOf(moi).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void logOutClearsSessionAndLists() throws Exception {
		ParametersActivity moi = logIn("marie", "secret1");
		moi.findViewById(R.id.btnNotices).performClick();
		assertTrue(waitFor(() -> moi.notices.size() == 4));
		// Logging out swaps the logged-in panel for the login form on the same screen.
		moi.findViewById(R.id.btnSessionDestroy).performClick();
		assertEquals(View.VISIBLE, moi.findViewById(R.id.svNotLogged).getVisibility());
		assertEquals(View.GONE, moi.findViewById(R.id.rlLogged).getVisibility());

		// The next member on the same screen gets their own notices, not the last one's.
		fill(moi, "paul", "secret2");
		moi.findViewById(R.id.btnSetCredentials).performClick();
		assertTrue(waitFor(() -> moi.findViewById(R.id.rlLogged).getVisibility() == View.VISIBLE));
		// Infos is pressed first, so the Notices press is a switch from another sub-tab.
		moi.findViewById(R.id.btnInfos).performClick();
		moi.findViewById(R.id.btnNotices).performClick();
		assertTrue(waitFor(() -> moi.notices.size() == 2));
		// paul gets his own two notices, both from marie, and none of marie's four.
		assertTrue(moi.notices.get(0).getBody().startsWith("marie "));

		moi.findViewById(R.id.btnSessionDestroy).performClick();
		// The logout is kept: a new start finds no valid session.
		start();
		assertFalse(RenroraTabActivity.renrora.isSessionValid());
	}

	@Test
	public void membersInviteAndEditButtonsStartTheirScreens() throws Exception {
		ParametersActivity moi = logIn("marie", "secret1");
		// Button ids are kept as strings so that one String[][] holds the id, the resource and the
		// params; each id is parsed back when clicked.
		String[][] lists = { { "" + R.id.btnUsersConnected, "/api/users.xml", null }, { "" + R.id.btnUsersIndexFollowings, "/api/users/1.xml", "get=followings" },
				{ "" + R.id.btnUsersIndexFollowers, "/api/users/1.xml", "get=followers" }, { "" + R.id.btnUsersIndexUsersBlocked, "/api/users/1.xml", "get=users_blocked" } };
		Intent followings = null;
		for (String[] l : lists) {
			moi.findViewById(Integer.parseInt(l[0])).performClick();
			Intent i = shadowOf(moi).getNextStartedActivity();
			assertEquals(UsersIndexListActivity.class.getName(), i.getComponent().getClassName());
			assertEquals("www.renrora.com", i.getStringExtra("host"));
			assertEquals(l[1], i.getStringExtra("resource"));
			// The params extra is null for the connected members list.
			assertEquals(l[2], i.getStringExtra("params"));
			if ("get=followings".equals(l[2]))
				followings = i;
		}
		// The followings list, opened for real, shows paul.
		UsersIndexListActivity list = Robolectric.buildActivity(UsersIndexListActivity.class, followings).setup().get();
		assertTrue(waitFor(() -> list.users.size() == 1));
		assertEquals("paul", list.users.get(0).getLogin());

		// The invite and search buttons are found by their text inside the invite button's parent
		// view.
		View infos = (View) moi.findViewById(R.id.btnInvite).getParent();
		String[][] screens = { { "Inviter mes contacts", "InviteActivity", "invite" }, { "Inviter mes amis Facebook", "InviteActivity", "invite_facebook" },
				{ "Suivre mes contacts", "InviteActivity", "follow" }, { "Rechercher des membres", "UsersSearchActivity", null }, { "Chercher un pseudo", "SearchUsersListActivity", null } };
		for (String[] s : screens) {
			java.util.ArrayList<View> found = new java.util.ArrayList<>();
			infos.findViewsWithText(found, s[0], View.FIND_VIEWS_WITH_TEXT);
			found.get(0).performClick();
			Intent i = shadowOf(moi).getNextStartedActivity();
			assertEquals("com.renrora.android.engine." + s[1], i.getComponent().getClassName());
			// The screen1 extra is null for the two search screens.
			assertEquals(s[2], i.getStringExtra("screen1"));
		}
		moi.findViewById(R.id.btnUserEdit).performClick();
		// Editing the profile is started for a result.
		assertEquals(UserEditActivity.class.getName(), shadowOf(moi).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}
}
