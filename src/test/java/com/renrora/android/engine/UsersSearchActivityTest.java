/*
 * Checks that UsersSearchActivity turns its criteria into a params query for
 * UsersIndexListActivity, and that a profile missing data is sent to UserEditActivity instead. The
 * two gender boxes exclude each other: checking one unchecks the other, and unchecking the checked
 * one drops gender from the query. Spinner selections take effect through the main looper, hence
 * the idle() after each setSelection.
 */
package com.renrora.android.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.time.LocalDate;

import org.junit.Test;

public class UsersSearchActivityTest extends UsersTestCase {

	@Test
	public void criteriaListTheMatchingMembers() throws Exception {
		session("lucie", "secret3");
		// A birthday 26 years back puts this member inside the 24 to 29 range chosen with spinner
		// position 3.
		call("POST", "/api/users/3.xml", "_method", "put", "birthday", LocalDate.now().minusYears(26).toString());
		session("marie", "secret1");
		UsersSearchActivity a = open(UsersSearchActivity.class, null);
		CheckBox m = (CheckBox) a.findViewById(R.id.cbUsersSearchGenderM), f = (CheckBox) a.findViewById(R.id.cbUsersSearchGenderF);
		f.performClick();
		m.performClick();
		assertFalse(f.isChecked());
		f.performClick();
		assertFalse(m.isChecked());
		((Spinner) a.findViewById(R.id.spUsersSearchAges)).setSelection(3);
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) a.findViewById(R.id.etUsersSearchLocation)).setText("nantes");
		a.findViewById(R.id.btnUsersSearchSubmit).performClick();
		Intent list = shadowOf(a).getNextStartedActivity();
		// Parameters come in the order gender, age start, age end, location.
		assertEquals("gender=f&age_start=24&age_end=29&location=nantes", list.getStringExtra("params"));
		UsersIndexListActivity u = open(UsersIndexListActivity.class, list);
		assertTrue(waitFor(() -> u.users.size() > 0));
		assertEquals(1, u.users.size());
		assertEquals("lucie", u.users.get(0).getLogin());
		// Unchecking clears the gender, the first choice the ages.
		f.performClick();
		((Spinner) a.findViewById(R.id.spUsersSearchAges)).setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) a.findViewById(R.id.etUsersSearchLocation)).setText("lyon");
		a.findViewById(R.id.btnUsersSearchSubmit).performClick();
		UsersIndexListActivity u2 = open(UsersIndexListActivity.class, shadowOf(a).getNextStartedActivity());
		assertTrue(waitFor(() -> u2.users.size() > 0));
		// Without gender or ages only the location filters, and one member matches.
		assertEquals("paul", u2.users.get(0).getLogin());
		assertEquals(1, u2.users.size());
	}

	@Test
	public void incompleteProfileGoesToProfileEditing() throws Exception {
		session(null, null);
		call("POST", "/api/users.xml", "login", "jules", "password", "secret4", "email", "jules@mail.example");
		// The new account has only login, password and email, so submitting goes to profile
		// editing rather than to a list.
		session("jules", "secret4");
		UsersSearchActivity a = open(UsersSearchActivity.class, null);
		a.findViewById(R.id.btnUsersSearchSubmit).performClick();
		assertEquals(UserEditActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}
}
