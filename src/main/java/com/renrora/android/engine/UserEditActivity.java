/*
 * Edits the signed-in user's gender, birthday, location, bio and avatar. onCreate takes the shared
 * Renrora instance and its current user and fills the form. The date dialog and the image picker
 * store their results in fields. onBtnSubmitClicked copies the form into a parameter bundle on
 * renrora and starts UsersUpdate, which sends a PUT off the UI thread. postExecute then either
 * reports the error text or applies the values locally, saves the session, may open
 * InviteActivity, and closes the screen.
 */
package com.renrora.android.engine;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.renrora.api.Renrora;
import com.renrora.api.RenroraResponse;
import com.renrora.api.pojo.User;

import java.util.Calendar;

import org.apache.commons.lang.StringUtils;

public class UserEditActivity extends Activity
{
    /**
     * Id passed to showDialog and matched in onCreateDialog to build the date picker.
     */
    static final int DATE_DIALOG_ID = 10;
    public static String TAG = "UserEditActivity";
    private Button btnSubmit;
    /**
     * Content or file URI returned by the image picker.
     */
    public Uri mUri;
    public static final int CODE = 100;
    private EditText etFirstName;
    private EditText etLastName;
    private EditText etBio;
    private RadioButton rbMale;
    private RadioButton rbFemale;
    private TextView tvFirstName;
    private EditText etLocation;
    private TextView tvBirthday;
    private TextView tvAvatar;
    private User currentUser;
    /**
     * Date shown when the picker opens; onCreate seeds it and the picker callback overwrites it,
     * with mMonth zero-based as Calendar and DatePicker use it.
     */
    private int mYear;
    private int mMonth;
    private int mDay;
    /**
     * Filesystem path of the chosen avatar; it stays empty until an image is picked, and
     * submission sends an avatar only when it is non-empty.
     */
    public String mStrImageUri = "";
    private Renrora renrora;
    /**
     * Navigation values taken from the launching intent; postExecute uses them to decide whether
     * to open InviteActivity.
     */
    protected String  screen1;
	protected  String screen2;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_edit);
        // All screens share one Renrora instance through RenroraTabActivity; it is created here if no
        // screen has made it yet.
        if (RenroraTabActivity.renrora != null) {
            renrora = RenroraTabActivity.renrora;
        } else {
            RenroraTabActivity.renrora = new Renrora(getBaseContext());
            renrora = RenroraTabActivity.renrora;
        }
        currentUser = renrora.getCurrentUser();


        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null)
            {
                screen1 = extras.getString("screen1");
				screen2 = extras.getString("screen2");
            }
        }
        tvAvatar = (TextView) findViewById(R.id.tvUserEditAvatar);
        tvBirthday = (TextView) findViewById(R.id.tvUserBirthday);
        etLocation = (EditText) findViewById(R.id.etUserEditLocation);
        etBio = (EditText) findViewById(R.id.etUserEditBio);
        rbMale = (RadioButton) findViewById(R.id.rbUserEditMale);
        rbFemale = (RadioButton) findViewById(R.id.rbUserEditFemale);
        btnSubmit = (Button) findViewById(R.id.btnUserEditSubmit);
        
        final Calendar c = Calendar.getInstance();
        // The picker opens on January 1 of the year twenty years before the current one.
        mYear = c.get(Calendar.YEAR) - 20;
        mMonth = 0;
        mDay = 1;

        displayFromUser();
    }
    
    @Override
    public void onStart()
    {
        super.onStart();
    }
    
    /**
     * Shows the date picker; the dialog is built once by onCreateDialog and reused on later calls.
     */
    public void llUserBirthdayClicked(View v) {
        showDialog(DATE_DIALOG_ID);
    }
    
    public void displayFromUser()
    {
        if (currentUser != null)
        {
            // A user who is neither male nor female leaves both radio buttons unchecked, so submit
            // sends no gender.
            if (currentUser.isMale()) {
                rbMale.setChecked(true);
            } else if (currentUser.isFemale()) {
                rbFemale.setChecked(true);
            }
            tvBirthday.setText((mMonth + 1) + "-" + mDay + "-" + mYear + " ");
            tvBirthday.setText(currentUser.getBirthday());
            etLocation.setText(currentUser.getLocation());
            etBio.setText(currentUser.getBio());
        }
        
    }
    
    // the callback received when the user "sets" the date in the dialog
    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener()
    {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
        {
            mYear = year;
            mMonth = monthOfYear;
            mDay = dayOfMonth;
            updateDisplay();
        }
    };
    
    public void updateDisplay()
    {
        // Formats the picked date as year-month-day with zero padding; monthOfYear 2 and day 7
        // give "-03-07" after the year, since the month index is zero-based.
        tvBirthday.setText(mYear + "-" + ((mMonth + 1 < 10) ? "0" : "") + (mMonth + 1) + "-" + ((mDay < 10) ? "0" : "")
            + mDay);
    }
    
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case DATE_DIALOG_ID:
                dialog = new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
            break;
        }
        return dialog;
    }
    
    public void onBtnSubmitClicked(View v) 
    {
        if (renrora.isSessionValid()) 
        {
            // The button stays disabled while the request runs and is re-enabled either here when
            // there is no connection or in postExecute.
            btnSubmit.setEnabled(false);
            btnSubmit.setText("Envoi en cours...");
            
            // The request targets the current user's own resource on the shared renrora, so the
            // following setParams and the UsersUpdate task act on that same object.
            renrora.setResource(Renrora.getUriUser(renrora.getCurrentUser().getId()));
            
            String location = etLocation.getText().toString();
            String bio = etBio.getText().toString();
            String birthday = tvBirthday.getText().toString();
            
            Bundle params = new Bundle();
            
            params.putString("location", location);
            params.putString("bio", bio);
            // If neither gender button is checked, no gender key is sent.
            if (rbMale.isChecked()) {
                params.putString("gender", "m");
            }
            if (rbFemale.isChecked()) {
                params.putString("gender", "f");
            }
            // The birthday comes from the label text, either as loaded from the user or as
            // formatted by updateDisplay, and it is left out when blank.
            if (!birthday.equals("")) {
                params.putString("birthday", birthday);
            }
            if (!mStrImageUri.equals("")) {
                params.putString("avatar", mStrImageUri);
            }
            System.out.println("mStrImageUri=" + mStrImageUri);
            renrora.setParams(params);
            
            if (ActivityHelper.checkConnexion(UserEditActivity.this)) 
            {
                new UsersUpdate().execute();
            }
            else
            {
                btnSubmit.setEnabled(true);
                btnSubmit.setText("Envoyer");
            }
        } else {
            Toast.makeText(UserEditActivity.this, "Connectez-vous d'abord depuis l'onglet Moi", Toast.LENGTH_LONG)
                .show();
        }
    }
    
    public void btnUserEditAvatarClicked(View view) {
        // Asks any app that can supply an image; request code 1 is matched in onActivityResult.
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("image/*");
        startActivityForResult(i, 1);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results from requests other than the image pick, or cancelled picks, are ignored.
        if (requestCode == 1) {
                 if (resultCode == Activity.RESULT_OK) {
                     mUri = data.getData();
                     if (mUri != null) {
                         String scheme = mUri.getScheme();
                         // A content URI is resolved to a file path through MediaStore's DATA
                         // column; defaultString turns a null column value into "", which counts
                         // as no avatar.
                         if (scheme.equals("content")) {
                             String[] proj = { MediaStore.Images.Media.DATA };
                             Cursor cursor = managedQuery(mUri, proj, null, null, null);
                             if (cursor != null && cursor.moveToFirst()) {
                                 int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                                 mStrImageUri = StringUtils.defaultString(cursor.getString(column_index));
                                 System.out.println("Image uri : " + mStrImageUri);
                                 if (!mStrImageUri.equals("")) {
                                     tvAvatar.setText("image récupérée, cliquez sur le bouton envoyer.");
                                 }
                             }
                         } else if (scheme.equals("file")) {
                             mStrImageUri = mUri.getPath();
                         }}}}}
    
    private class UsersUpdate extends AsyncTask<Object, Void, String>
    {
        private Renrora request;

        @Override
        protected void onPreExecute()
        {
            // Runs on the UI thread, so the request configured in onBtnSubmitClicked is taken
            // before the background work starts.
            request = renrora.takeRequest();
        }

        @Override
        protected String doInBackground(Object... arg0)
        {
            RenroraResponse response = request.put();
            // When the response parses, its first user becomes the session's current user, with
            // the password copied over from the previous current user.
            if (response.parse())
            {
                User u = response.getFirstUser();
                if (u != null) {
                    User cu = renrora.getCurrentUser();
                    u.setPassword(cu.getPassword());
                    renrora.setCurrentUser(u);
                }
                response.getErrorsMessagesString();
            }
            
            // An empty string means success; postExecute branches on that.
            return response.getErrorsMessagesString();
        }
        
        @Override
        protected void onPostExecute(String result)
        {
            postExecute(result);
        }
    }
    
    public void postExecute(String result) {
        Log.i(this.getClass().getName(), result);
        btnSubmit.setEnabled(true);
        btnSubmit.setText("Envoyer");
        // Success applies the submitted location, gender and birthday to the user object loaded in
        // onCreate and saves the session before leaving.
        if (result.equals("")) {
            Toast.makeText(UserEditActivity.this, "Envoi terminé, Merci !", Toast.LENGTH_SHORT).show();
            setResult(Activity.RESULT_OK);
            String location = etLocation.getText().toString();
            String birthday = tvBirthday.getText().toString();
            currentUser.setLocation(location);
            if (rbMale.isChecked()) {
                currentUser.setGender("m");
            }
            if (rbFemale.isChecked()) {
                currentUser.setGender("f");
            }
            if (!birthday.equals("")) {
                currentUser.setBirthday(birthday);
            }
            renrora.saveSession(this);
             Intent intent = new Intent(UserEditActivity.this, InviteActivity.class);
             Bundle bundle = new Bundle();	
             // InviteActivity opens only when the screen was launched with screen1; if screen2 was
             // also given, it is passed on as "follow".
             if (screen1 != null) {
                 intent.putExtra("screen1", screen1);
                 if (screen2 != null) {
                 	intent.putExtra("screen2", "follow");
                 }
                 intent.putExtras(bundle);
                 startActivity(intent);
             }
            // The edit screen closes on success whether or not InviteActivity was opened.
            finish();
        } else {
            // On failure the server's error text is shown and the form stays open for another try.
            Toast.makeText(UserEditActivity.this, result, Toast.LENGTH_LONG).show();
        }
        
    }
    
}
