// Invitations: the chooser, the Facebook post (stand-in) and following the contacts who are members.
package com.renrora.android.engine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.ContactsContract;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.renrora.api.Auth;
import com.renrora.api.Http;
import com.renrora.api.RenroraResponse;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowToast;

public class InviteActivityTest extends AppTestCase {

	@Test
	public void chooserThenFacebookPostThenClose() throws Exception {
		ParametersActivityTest.startAs("lucie", "secret3");
		// With screen2 set to invite_facebook, the activity starts a chooser around a send intent,
		// toasts and finishes, all during setup, so nothing below needs waiting.
		InviteActivity i = open(InviteActivity.class, new Intent().putExtra("screen1", "invite").putExtra("screen2", "invite_facebook"));
		Intent chooser = shadowOf(i).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// Only the end of the text is checked: the network link that closes the invitation.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://www.network.example/"));
		assertEquals("Invitation publiée sur Facebook", ShadowToast.getTextOfLatestToast());
		assertTrue(i.isFinishing());
	}

	@Test
	public void followContactsWhoAreMembers() throws Exception {
		ParametersActivityTest.startAs("lucie", "secret3");
		// No cursor is registered yet for the contacts' e-mail URI, so the screen finds no address
		// and says so in its label.
		InviteActivity none = open(InviteActivity.class, new Intent().putExtra("screen1", "follow"));
		assertEquals("Aucune adresse e-mail dans vos contacts.", none.tvInviteLabel.getText().toString());

		RoboCursor contacts = new RoboCursor();
		contacts.setColumnNames(Arrays.asList(ContactsContract.CommonDataKinds.Email.DATA));
		// Two addresses, of which the member lookup matches only one, as the single user found
		// below shows.
		contacts.setResults(new Object[][] { { "Paul@mail.example" }, { "ami@ailleurs.example" } });
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(ContactsContract.CommonDataKinds.Email.CONTENT_URI, contacts);
		InviteActivity i = open(InviteActivity.class, new Intent().putExtra("screen1", "follow"));
		// The lookup runs in the background, so the test runs the looper until the list holds the
		// one member found.
		assertTrue(waitFor(() -> i.users.size() == 1));
		assertEquals("paul", i.users.get(0).getLogin());
		assertEquals("1 de vos contacts est membre : abonnez-vous !", i.tvInviteLabel.getText().toString());

		ListView lv = i.lvInviteContacts;
		ToggleButton follow = (ToggleButton) lv.getAdapter().getView(0, null, lv).findViewById(R.id.tbtnUserRow);
		follow.performClick();
		assertTrue(waitFor(() -> "Abonnement effectué!".equals(ShadowToast.getTextOfLatestToast())));
		// following reads the followings back from the API as a comma-separated list: following
		// user 2 adds it to the existing 1, giving "1,2", and the second click removes it again.
		assertEquals("1,2", following());
		follow.performClick();
		assertTrue(waitFor(() -> "Désabonnement effectué!".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals("1", following());
	}

	/** lucie's followings as the API holds them. */
	static String following() throws Exception {
		// A separate Http request with this member's credentials, not the app's shared client, so
		// the check reads the server's state directly.
		RenroraResponse r = new RenroraResponse(new Http().get("http://www.renrora.com/api/session.xml", null, new Auth("lucie", "secret3")));
		return r.getFirstUser().getStrFollowings();
	}
}
