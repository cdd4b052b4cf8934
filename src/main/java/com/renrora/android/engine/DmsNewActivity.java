/*
 * Composes a new direct message to a user typed by login, optionally prefilled from a toUserLogin
 * intent extra. Submitting strips one leading @ from the login and posts the message through the
 * shared client in a background task. postExecuteDmsCreate then closes the screen with RESULT_OK
 * on success, or shows the server's error and leaves the screen open.
 */
package com.renrora.android.engine;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.Toast;

import com.renrora.api.RenroraResponse;

public class DmsNewActivity extends RenroraActivity {

  public static String TAG = "DmNewActivity";

  protected EditText etDmNewToUserLogin;
  protected EditText etDmsBody;
  protected TableLayout tlDmsBtns;

  public DmsNewActivity() {
    iMainLayout = R.layout.dm_new;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    tlDmsBtns = (TableLayout) findViewById(R.id.tlDmsBtns);
    etDmNewToUserLogin = (EditText) findViewById(R.id.etDmNewToUserLogin);
    etDmsBody = (EditText) findViewById(R.id.etDmsBody);

    // Same touch handling as the chat screen: forward the event, take focus, reveal the send and
    // cancel buttons, and report the event as handled.
    etDmsBody.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        v.onTouchEvent(event);
        v.requestFocus();
        tlDmsBtns.setVisibility(View.VISIBLE);
        return true;
      }
    });

    // if intent is fired and has extras toUserLogin => set etDmNewToUserLogin
    Intent intent = getIntent();
    Bundle extras = intent.getExtras();
    // The extra is optional; a plain launch leaves the recipient field empty.
    if(extras != null) {
      String strToUserLogin = extras.getString("toUserLogin");
      if(strToUserLogin != null) {
        etDmNewToUserLogin.setText(strToUserLogin);
      }
    }

  }

  @Override
  public void onStart() {
    super.onStart();
  }

  public void onBtnSubmitClicked(View v) {
    Log.i(TAG, "onBtnSubmitClicked");
    // Only one leading @ is removed: @abc becomes abc, and @@abc becomes @abc.
    String to_user_login = etDmNewToUserLogin.getText().toString();
    // Remove first @ char if necessary
    if(to_user_login.startsWith("@")) to_user_login = to_user_login.substring(1);
    String body = etDmsBody.getText().toString();

    renrora.setResource("/api/dms.xml");
    Bundle params = new Bundle();
    params.putString("to_user_login", to_user_login);
    params.putString("body", body);
    renrora.setParams(params);
    renrora.setMethod("POST");
    // closeInput clears the body field, so it must come after the body has been read above.
    closeInput(v);
    
    new BackgroundTask().execute(41);
  }

  public void onBtnCancelClicked(View v) {
    Log.i(TAG, "onBtnCancelClicked");
    closeInput(v);
  }

  public void closeInput(View v) {
    etDmsBody.setText("");
    ActivityHelper.closeKeyboard(this, v);
  }

  /**
   * Redefined to finish() when not in mashup mode.
   * 
   * @param v
   */
  @Override
  public void onBtnServicesClicked(View v) {
    // isMashup is inherited; outside that mode the services button just closes this screen.
    if(!isMashup) {
      finish();
    }
    else {
      super.onBtnServicesClicked(v);
    }
  }

  @Override
  public void postExecuteDmsCreate(RenroraResponse response) {

    String errorMessage = response.getErrorsMessagesString();
    // An empty error string means the send succeeded; any other text is shown and the screen stays
    // open.
    if(errorMessage.equals("")) {
      Toast.makeText(getBaseContext(), "Message envoyé !", Toast.LENGTH_SHORT).show();
      
      // set RESULT_OK and finish activity
      setResult(RESULT_OK);
      finish();
    }
    else {
      Toast.makeText(getBaseContext(), errorMessage, Toast.LENGTH_LONG).show();
    }

  }
}
