// Edit profile: fields, birthday picker and picked avatar reach the API and the saved session.
package com.renrora.android.engine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import com.renrora.api.Auth;
import com.renrora.api.Http;
import com.renrora.api.RenroraResponse;
import com.renrora.api.pojo.User;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class UserEditActivityTest extends AppTestCase {

	@Test
	public void submitSendsFieldsBirthdayAndAvatar() throws Exception {
		// The logged-in profile holds the birthday, location and female gender checked just below.
		ParametersActivityTest.startAs("marie", "secret1");
		UserEditActivity e = open(UserEditActivity.class, new Intent().putExtra("screen1", "invite"));
		assertEquals("1990-04-12", ParametersActivityTest.text(e, R.id.tvUserBirthday));
		assertEquals("Paris", ((EditText) e.findViewById(R.id.etUserEditLocation)).getText().toString());
		assertTrue(((RadioButton) e.findViewById(R.id.rbUserEditFemale)).isChecked());

		e.llUserBirthdayClicked(null);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog months are zero-based, so month 5 shows as 06 in the birthday text.
		picker.updateDate(1991, 5, 7);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The birthday text may change after the click returns, hence the wait.
		assertTrue(waitFor(() -> ParametersActivityTest.text(e, R.id.tvUserBirthday).equals("1991-06-07")));

		// The gallery answers a content URI whose DATA column is the image file.
		e.findViewById(R.id.btnUserEditAvatar).performClick();
		// The avatar button starts an ACTION_GET_CONTENT request for a result, which the test
		// answers below.
		Intent pick = shadowOf(e).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		File image = new File(e.getCacheDir(), "avatar.png");
		try (FileOutputStream out = new FileOutputStream(image)) {
			out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10 });
		}
		Uri uri = Uri.parse("content://gallery.example/images/7");
		RoboCursor cursor = new RoboCursor();
		cursor.setColumnNames(Arrays.asList(MediaStore.Images.Media.DATA));
		cursor.setResults(new Object[][] { { image.getPath() } });
		// Queries on this URI return the one-row cursor, so the activity resolves the picked image
		// to the file path in its DATA column.
		shadowOf(e.getContentResolver()).setCursor(uri, cursor);
		shadowOf(e).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		assertEquals("image récupérée, cliquez sur le bouton envoyer.", ParametersActivityTest.text(e, R.id.tvUserEditAvatar));

		((EditText) e.findViewById(R.id.etUserEditLocation)).setText("Lille");
		((EditText) e.findViewById(R.id.etUserEditBio)).setText("Nouvelle bio");
		e.findViewById(R.id.rbUserEditMale).performClick();
		e.findViewById(R.id.btnUserEditSubmit).performClick();
		// Submitting uploads the fields and avatar, then finishes the activity.
		assertTrue(waitFor(e::isFinishing));
		assertEquals("Envoi terminé, Merci !", ShadowToast.getTextOfLatestToast());
		assertEquals(InviteActivity.class.getName(), shadowOf(e).getNextStartedActivity().getComponent().getClassName());

		// The user is read back straight from the server with the same login, apart from any state
		// the app holds.
		User held = new RenroraResponse(new Http().get("http://www.renrora.com/api/users/1.xml", null, new Auth("marie", "secret1"))).getFirstUser();
		assertEquals("Lille", held.getLocation());
		assertEquals("Nouvelle bio", held.getBio());
		assertEquals("1991-06-07", held.getBirthday());
		assertTrue(held.isMale());
		// Only the path is compared, since the stored file name is a number followed by .png.
		String avatar = held.getAvatarMediumUrl().replace("http://www.renrora.com", "");
		assertTrue(avatar.matches("/uploads/\\d+\\.png"));
		// The session saved for the next start holds the new values.
		ParametersActivityTest.start();
		assertEquals("Lille", RenroraTabActivity.renrora.getCurrentUser().getLocation());
		assertEquals("http://www.cestlacrise.example" + avatar, RenroraTabActivity.renrora.getCurrentUser().getAvatarMediumUrl());
		assertEquals("secret1", RenroraTabActivity.renrora.getPassword());
	}

	@Test
	public void submitWithoutSessionAsksToLogIn() throws Exception {
		// No login, so the form has no session to submit with.
		ParametersActivityTest.start();
		UserEditActivity e = open(UserEditActivity.class, null);
		e.findViewById(R.id.btnUserEditSubmit).performClick();
		assertEquals("Connectez-vous d'abord depuis l'onglet Moi", ShadowToast.getTextOfLatestToast());
		// The form stays open after the refusal.
		assertFalse(e.isFinishing());
	}

	@Test
	public void pickWithoutFileAndOfflineSubmitLeaveTheFormUsable() throws Exception {
		ParametersActivityTest.startAs("marie", "secret1");
		UserEditActivity e = open(UserEditActivity.class, null);
		// The gallery finds no row, then a row with no file.
		Uri uri = Uri.parse("content://gallery.example/images/8");
		// Two answers in turn: a cursor with no rows, then a row whose DATA is null; neither
		// yields a file, and the form must stay usable afterwards.
		for (Object[][] rows : new Object[][][] { {}, { { null } } }) {
			RoboCursor cursor = new RoboCursor();
			cursor.setColumnNames(Arrays.asList(MediaStore.Images.Media.DATA));
			cursor.setResults(rows);
			shadowOf(e.getContentResolver()).setCursor(uri, cursor);
			e.findViewById(R.id.btnUserEditAvatar).performClick();
			shadowOf(e).receiveResult(shadowOf(e).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(uri));
		}
		// The current network is kept so that it can be restored after the offline check.
		ConnectivityManager cm = e.getSystemService(ConnectivityManager.class);
		NetworkInfo net = cm.getActiveNetworkInfo();
		// With no active network, submit shows the offline toast and leaves the button enabled
		// with its Envoyer label.
		shadowOf(cm).setActiveNetworkInfo(null);
		Button submit = e.findViewById(R.id.btnUserEditSubmit);
		submit.performClick();
		assertEquals("Veuillez vous connecter à Internet.", ShadowToast.getTextOfLatestToast());
		assertTrue(submit.isEnabled());
		assertEquals("Envoyer", submit.getText().toString());
		shadowOf(cm).setActiveNetworkInfo(net);
		// Once online again the same form submits and finishes, with no avatar picked.
		submit.performClick();
		assertTrue(waitFor(e::isFinishing));
	}
}
