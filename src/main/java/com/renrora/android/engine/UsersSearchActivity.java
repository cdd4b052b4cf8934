/*
 * Collects member-search criteria and opens a list of matching members. The age spinner and the
 * gender check boxes update gender, ageStart and ageEnd as soon as the user changes them. Location
 * and free text are read from their EditTexts only when the user submits. Submitting needs a valid
 * session and a complete profile for the current user; if the profile is incomplete, the profile
 * editor opens instead. Otherwise the non-empty criteria are joined into a query string and passed
 * to UsersIndexListActivity.
 */
package com.renrora.android.engine;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

public class UsersSearchActivity extends RenroraActivity implements AdapterView.OnItemSelectedListener {

	protected Spinner spAges;

	protected CheckBox cbGenderM;

	protected CheckBox cbGenderF;

	protected EditText etLocation;

	protected EditText etQ;

	/**
	 * An empty string means no filter on that criterion; the query builder skips every empty
	 * field.
	 */
	protected String gender = "";

	protected String ageStart = "";

	protected String ageEnd = "";

	protected String location = "";

	protected String q = "";

	public UsersSearchActivity() {
		super();
		iMainLayout = R.layout.users_search;

	}

	@Override
	public void uiMapping() {
		super.uiMapping();
		spAges = (Spinner) findViewById(R.id.spUsersSearchAges);
		// Registering this activity as the listener lets onItemSelected keep ageStart and ageEnd
		// in step with the spinner.
		spAges.setOnItemSelectedListener(this);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.ages_choice,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spAges.setAdapter(adapter);

		cbGenderM = (CheckBox) findViewById(R.id.cbUsersSearchGenderM);
		cbGenderF = (CheckBox) findViewById(R.id.cbUsersSearchGenderF);

		etLocation = (EditText) findViewById(R.id.etUsersSearchLocation);
		etQ = (EditText) findViewById(R.id.etUsersSearchQ);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public void onStart() {
		super.onStart();
	}

	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

		String s = (String) parent.getItemAtPosition(pos);

		// Cases are matched by position, so the entries of ages_choice must stay in this order; a
		// position with no case leaves the previous range unchanged. Position 0 empties both
		// bounds, so no age filter is sent.
		switch (pos) {
		case 0: // any
			ageStart = "";
			ageEnd = "";
			break;
		case 1: // 13-17
			ageStart = "13";
			ageEnd = "17";
			break;
		case 2: // 18-23
			ageStart = "18";
			ageEnd = "23";
			break;
		case 3: // 24-29
			ageStart = "24";
			ageEnd = "29";
			break;
		case 4: // 30-35
			ageStart = "30";
			ageEnd = "35";
			break;
		case 5: // 36-50
			ageStart = "36";
			ageEnd = "50";
			break;
		case 6: // 51-x
			ageStart = "51";
			// The open-ended range gets 100 as its upper bound because the query only sends age
			// when both bounds are non-empty.
			ageEnd = "100";
			break;
		}

		Log.d("RenroraActivity", "onItemSelected " + s);

	}

	public void onNothingSelected(AdapterView<?> parent) {
		// Do nothing.
	}

	/**
	 * Keeps the two gender check boxes mutually exclusive.
	 * 
	 * @param view
	 */
	public void onCbUsersSearchClicked(View view) {
		// Is the view now checked?
		boolean checked = ((CheckBox) view).isChecked();

		// Checking one box clears the other, so gender holds at most one of "m" or "f"; unchecking
		// the clicked box resets gender to "", meaning any gender.
		switch (view.getId()) {

		case R.id.cbUsersSearchGenderM:
			if (checked) {
				cbGenderF.setChecked(false);
				gender = "m";
			} else
				gender = "";
			break;
		case R.id.cbUsersSearchGenderF:
			if (checked) {
				cbGenderM.setChecked(false);
				gender = "f";
			} else
				gender = "";
			break;

		}
	}

	public void onBtnCancelClicked(View view) {
		Log.d("RenroraActivity", "onBtnCancelClicked");
	}

	public void onBtnServicesClicked(View view) {
		finish();
	}

	public void onBtnSubmitClicked(View view) {
		Log.i("RenroraActivity", "onBtnSubmitClicked");
		// The search runs only with a live session and a non-null current user; otherwise the
		// click does nothing.
		if (checkSession() && currentUser != null) {

			boolean userProfilOk = false;
			try {

				// The profile counts as complete only with a non-negative age, a non-empty
				// location and a gender of exactly "m" or "f". Any exception while reading these
				// leaves userProfilOk false, which sends the user to the profile editor.
				if (currentUser.getAge() < 0 || currentUser.getLocation().length() <= 0
						|| (!currentUser.getGender().equals("m") && !currentUser.getGender().equals("f")))
					userProfilOk = false;
				else
					userProfilOk = true;
			} catch (Exception e) {
				e.printStackTrace();
			}

			Log.d("RenroraActivity", "currentUser.getAge()" + currentUser.getAge());
			Log.d("RenroraActivity", "currentUser.getLocation()" + currentUser.getLocation());
			Log.d("RenroraActivity", "currentUser.getGender " + currentUser.getGender());

			// CHECKMARK : User Profile required !!!
			if (!userProfilOk) {
				Toast.makeText(this, "Vous devez d'abord complèter votre profil", Toast.LENGTH_LONG).show();
				Intent intent = new Intent(this, UserEditActivity.class);
				startActivity(intent);
			} else if (currentUser != null) {

				// The free-text fields are read only now, unlike gender and age, which the
				// listeners have already stored.
				this.location = etLocation.getText().toString();
				this.q = etQ.getText().toString();

				Log.d("RenroraActivity", "gender " + gender);
				Log.d("RenroraActivity", "ageStart " + ageStart);
				Log.d("RenroraActivity", "ageEnd " + ageEnd);
				Log.d("RenroraActivity", "location " + location);
				Log.d("RenroraActivity", "q " + q);

				// constructs the query
				String params = "";

				// Each part adds a leading "&" only when something comes before it. Example:
				// gender "f", spinner position 2, location "Le Mans" and an empty q give
				// gender=f&age_start=18&age_end=23&location=Le%20Mans.
				if (gender.length() > 0) {
					params += params.length() > 0 ? "&" : "";
					params += "gender=" + gender;
				}

				// The age bounds are sent only as a pair, with age_end always following age_start.
				if (ageStart.length() > 0 && ageEnd.length() > 0) {
					params += params.length() > 0 ? "&" : "";
					params += "age_start=" + ageStart;
					params += "&age_end=" + ageEnd;
				}
				if (location.length() > 0) {
					params += params.length() > 0 ? "&" : "";
					params += "location=" + Uri.encode(location);
				}
				if (q.length() > 0) {
					params += params.length() > 0 ? "&" : "";
					params += "q=" + Uri.encode(q);
				}

				Log.d("RenroraActivity", params);

				Intent intent = new Intent(this, UsersIndexListActivity.class);
				Bundle bundle = new Bundle();

				intent.putExtra("host", "www.community.example");
				intent.putExtra("resource", "/api/users.xml");
				intent.putExtra("params", params);
				intent.putExtra("message", "Membres correspondant à <b>vos critères</b> de recherche.");
				intent.putExtras(bundle);

				startActivity(intent);

			}
		}
	}

}
