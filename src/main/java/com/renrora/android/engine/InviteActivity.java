/*
 * Runs a chain of at most two invite screens, then closes. onCreate reads the first and second
 * screen names, showScreen runs one screen, and showNextScreen hands over the second and clears
 * it, so the chain cannot repeat. The Facebook and contact screens finish asynchronously: the
 * Facebook callbacks and publishInvitation move on by themselves, while the contact screen waits
 * for the button. The users list backs the adapter and is refilled in place from the members
 * search.
 */
package com.renrora.android.engine;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.SessionStore;
import com.renrora.api.RenroraResponse;
import com.renrora.api.pojo.User;

import java.util.ArrayList;

/**
 * Runs the screen named by the extra "screen1" ("invite", "invite_facebook" or "follow"), then the
 * optional "screen2", then closes. invite sends the invitation through a chooser, invite_facebook
 * posts it on the user's wall, follow lists the members among the phone's contacts with a follow
 * toggle.
 */
public class InviteActivity extends RenroraActivity {
	public final static String TAG = "InviteActivity";

	/**
	 * The link sent in the invitation text and attached to the Facebook post.
	 */
	protected static final String NETWORK_URL = "http://www.network.example/";

	protected String currentScreen;
	/**
	 * The screen run after the current one; showNextScreen clears it, and null means the button
	 * finishes the activity.
	 */
	protected String nextScreen;

	protected TextView tvInviteLabel;
	protected Button btnInviteNext;
	protected ListView lvInviteContacts;

	/**
	 * The same list instance stays with the adapter, so it is cleared and refilled, never
	 * replaced.
	 */
	protected ArrayList<User> users = new ArrayList<User>();
	protected UserAdapter userAdapter;

	public InviteActivity() {
		super();
		// Chosen in the constructor so that it is set before super.onCreate runs.
		iMainLayout = R.layout.invite;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		tvInviteLabel = (TextView) findViewById(R.id.tvInviteLabel);
		btnInviteNext = (Button) findViewById(R.id.btnInviteNext);
		lvInviteContacts = (ListView) findViewById(R.id.lvInviteContacts);

		// The adapter is attached before any screen starts, so the follow screen only has to fill
		// users.
		userAdapter = new UserAdapter(this, R.layout.user_row, users, renrora, getImageLoader(), true);
		userAdapter.setInflater(getLayoutInflater());
		lvInviteContacts.setAdapter(userAdapter);

		String screen1 = null;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			screen1 = extras.getString("screen1");
			nextScreen = extras.getString("screen2");
		}
		showScreen(screen1);
	}

	/**
	 * An unknown or missing screen closes the activity.
	 */
	protected void showScreen(String screen) {
		currentScreen = screen;
		Log.d(TAG, "showScreen " + screen);
		// Set before the screen runs, while nextScreen still says whether a second screen follows.
		btnInviteNext.setText(nextScreen != null ? "Suivant" : "Terminer");

		if ("invite".equals(screen)) {
			tvInviteLabel.setText("Invitez vos contacts à vous rejoindre sur " + appName + ".");
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, "Invitation : " + appName);
			intent.putExtra(Intent.EXTRA_TEXT, getInvitationText());
			startActivity(Intent.createChooser(intent, "Inviter vos contacts"));
			// startActivity returns at once, so the chain moves on (or finishes) while the chooser
			// is still showing.
			showNextScreen();
		}
		else if ("invite_facebook".equals(screen)) {
			tvInviteLabel.setText("Invitation de vos amis Facebook...");
			// The label stays until the authorization or the post moves to the next screen.
			authorizeAndPublishInvitation();
		}
		else if ("follow".equals(screen)) {
			tvInviteLabel.setText("Recherche de vos contacts parmi les membres...");
			taskContactsIndex();
		}
		else {
			finish();
		}
	}

	protected void showNextScreen() {
		String screen = nextScreen;
		// Cleared before showScreen, so the second screen sees no follower, its button reads
		// "Terminer", and it cannot run twice.
		nextScreen = null;
		if (screen != null) {
			showScreen(screen);
		}
		else {
			finish();
		}
	}

	public void onBtnInviteNextClicked(View view) {
		showNextScreen();
	}

	protected String getInvitationText() {
		return "Rejoins-moi sur " + appName + " du réseau \"Renrora\", disponible sur Android et sur iPhone ! "
				+ NETWORK_URL;
	}

	// -------------------------------------------------------------------------
	// Facebook
	// -------------------------------------------------------------------------
	/**
	 * As authorizeAndPublishOnFacbook for an item: without a valid session, authorization comes
	 * first and the post follows in onComplete. Whatever the outcome, the next screen follows.
	 */
	protected void authorizeAndPublishInvitation() {
		if (!renrora.mFacebook.isSessionValid()) {
			renrora.mFacebook.authorize(this, new String[] { "publish_stream" }, new Facebook.DialogListener() {
				@Override
				public void onComplete(Bundle values) {
					// The new Facebook session is stored, then the app session, before posting.
					SessionStore.save(renrora.mFacebook, InviteActivity.this);
					renrora.saveSession(InviteActivity.this);
					publishInvitation();
				}

				@Override
				public void onFacebookError(FacebookError error) {
					Log.d(TAG, "onFacebookError " + error.getMessage());
					// An authorization error or a cancel skips the post, and the chain continues.
					showNextScreen();
				}

				@Override
				public void onError(DialogError e) {
					Log.d(TAG, "onError");
					showNextScreen();
				}

				@Override
				public void onCancel() {
					showNextScreen();
				}
			});
		}
		else {
			publishInvitation();
		}
	}

	protected void publishInvitation() {
		Bundle fbParams = new Bundle();
		fbParams.putString("message", getInvitationText());
		fbParams.putString("link", NETWORK_URL);
		fbParams.putString("name", appName);
		try {
			String ret = renrora.mFacebook.request("me/feed", fbParams, "POST");
			Log.d(TAG, ret);
			Toast.makeText(this, "Invitation publiée sur Facebook", Toast.LENGTH_SHORT).show();
		}
		catch (Exception e) {
			Toast.makeText(this, "Erreur lors du partage sur Facebook : " + e.getMessage(), Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
		// Reached after both success and failure, so a failed post never stops the chain.
		showNextScreen();
	}

	// -------------------------------------------------------------------------
	// Follow
	// -------------------------------------------------------------------------
	/**
	 * The e-mail addresses of the phone's contacts, comma-separated; "" when there are none or they
	 * can't be read.
	 */
	protected String getContactsEmails() {
		StringBuilder sb = new StringBuilder();
		Cursor c = null;
		try {
			c = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
					new String[] { ContactsContract.CommonDataKinds.Email.DATA }, null, null, null);
			// A null cursor (query not possible) ends the loop at once and gives "".
			while (c != null && c.moveToNext()) {
				String email = c.getString(0);
				if (email != null && email.trim().length() > 0) {
					// Blank addresses are skipped and the others are trimmed: three rows with one
					// blank give two entries joined by one comma; duplicates are kept.
					sb.append(sb.length() > 0 ? "," : "").append(email.trim());
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (c != null) {
				// Closed in finally, so the cursor is released even when reading fails.
				c.close();
			}
		}
		return sb.toString();
	}

	protected void taskContactsIndex() {
		String emails = getContactsEmails();
		// No addresses means nothing to search, so no request is made.
		if (emails.length() == 0) {
			tvInviteLabel.setText("Aucune adresse e-mail dans vos contacts.");
		}
		else if (checkConnexion()) {
			// The resource, params and method are set on the shared client before the task starts.
			renrora.setResource("/api/users.xml");
			Bundle params = new Bundle();
			params.putString("emails", emails);
			renrora.setParams(params);
			renrora.setMethod("GET");
			new BackgroundTask().execute(72);
		}
	}

	@Override
	public boolean postExecuteUsersIndex(RenroraResponse response) {
		// The superclass handling runs first and its result is returned unchanged.
		boolean res = super.postExecuteUsersIndex(response);
		ArrayList<User> found = response.getUsers();
		users.clear();
		// A response without users leaves the list empty, so the "no member" message shows.
		if (found != null) {
			users.addAll(found);
		}
		userAdapter.notifyDataSetChanged();
		if (users.size() > 0) {
			tvInviteLabel.setText(ActivityHelper.pluralize(users.size(),
					"%d de vos contacts est membre : abonnez-vous !", "%d de vos contacts sont membres : abonnez-vous !"));
		}
		else {
			tvInviteLabel.setText("Aucun de vos contacts n'est encore membre.");
		}
		return res;
	}

	/**
	 * The follow toggle of a user_row: its tag is the row's position.
	 */
	public void onTbtnUserRowClicked(View v) {
		ToggleButton tbtn = (ToggleButton) v;
		// The tag holds the row's position in users, which is why the list must not change between
		// showing and clicking.
		User userToFollow = users.get((Integer) tbtn.getTag());
		// The choice follows the current user's follow list at the moment of the click, and the
		// new style is applied at once, without waiting for the request's answer.
		if (renrora.getCurrentUser().isFollowing(userToFollow.getId())) {
			taskFollowsDestroy(userToFollow.getId());
			tbtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_titlebar_submenu));
			tbtn.setTextColor(getResources().getColor(R.color.black));
			tbtn.setShadowLayer(0, 0, 0, getResources().getColor(R.color.white));
		}
		else {
			taskFollowsCreate(userToFollow.getId());
			tbtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_green_44));
			tbtn.setTextColor(getResources().getColor(R.color.white));
			tbtn.setShadowLayer(1, 0, 1, getResources().getColor(R.color.black));
		}
	}
}
