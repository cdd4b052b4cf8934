// Sign up: 422 shows the API's error texts, 201 opens the session and goes on to the profile.
package com.renrora.android.engine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;

import stubs.server.ApiServer;

public class SignUpActivityTest extends AppTestCase {

	/**
	 * Fills the three fields, then calls the submit handler directly, passing the email field as
	 * the clicked view.
	 */
	static void submit(SignUpActivity s, String login, String password, String email) {
		((EditText) s.findViewById(R.id.etLogin)).setText(login);
		((EditText) s.findViewById(R.id.etPassword)).setText(password);
		((EditText) s.findViewById(R.id.etEmail)).setText(email);
		s.btnSubmitHandler(s.findViewById(R.id.etEmail));
	}

	@Test
	public void refusedFormShowsEachError() throws Exception {
		// Each test runs ParametersActivityTest.start() first, then reads the static
		// RenroraTabActivity.renrora afterwards.
		ParametersActivityTest.start();
		SignUpActivity s = open(SignUpActivity.class, null);
		// Three invalid fields: a login already in use, a three-character password under the six
		// minimum, and an email without "@". Their three error lines follow in the same order.
		submit(s, "paul", "abc", "paul.mail.example");
		assertTrue(waitFor(() -> ParametersActivityTest.text(s, R.id.tvResponse).length() > 0));
		assertEquals("Veuillez corriger les erreurs suivantes:\nLogin déjà utilisé\nMot de passe trop court (6 caractères minimum)\nEmail non valide\n",
				ParametersActivityTest.text(s, R.id.tvResponse));
		assertFalse(RenroraTabActivity.renrora.isSessionValid());
		// A refused form leaves the screen open with no session.
		assertFalse(s.isFinishing());
	}

	@Test
	public void createdAccountOpensSessionAndProfile() throws Exception {
		ParametersActivityTest.start();
		SignUpActivity s = open(SignUpActivity.class, null);
		submit(s, "jeanne", "secret9", "jeanne@mail.example");
		// The screen finishing marks success, and the response text stays empty.
		assertTrue(waitFor(s::isFinishing));
		assertEquals("", ParametersActivityTest.text(s, R.id.tvResponse));
		Intent edit = shadowOf(s).getNextStartedActivity();
		assertEquals(UserEditActivity.class.getName(), edit.getComponent().getClassName());
		// The profile editor is told which screens follow it, through the screen1 and screen2
		// extras.
		assertEquals("invite", edit.getStringExtra("screen1"));
		assertEquals("follow", edit.getStringExtra("screen2"));
		// The new member can log in, and a restart keeps the session.
		ParametersActivityTest.start();
		assertEquals("jeanne", RenroraTabActivity.renrora.getLogin());
		assertTrue(RenroraTabActivity.renrora.checkCredentials("jeanne", "secret9"));
	}

	@Test
	public void passwordTravelsOverTlsOnly() throws Exception {
		ParametersActivityTest.start();
		// With the plain-HTTP stub server stopped, sign-up still has to succeed and open the
		// session.
		ApiServer.server.stop(0); // plain HTTP closed
		SignUpActivity s = open(SignUpActivity.class, null);
		submit(s, "jeanne", "secret9", "jeanne@mail.example");
		assertTrue(waitFor(s::isFinishing));
		assertEquals("jeanne", RenroraTabActivity.renrora.getLogin());
	}
}
