/*
 * Shows the direct-message conversation with one user and lets the current user send or delete
 * messages in it. onStart reads the other user's id from the intent, clears the list and fetches
 * the conversation. Results arrive in postExecuteDmsIndex, which appends them in reversed order
 * and scrolls to the end. Sending configures the shared client and runs a background task, and
 * postExecuteDmsCreate appends the new message. Deleting remembers the tapped Dm so
 * postExecuteDmsDestroy can drop it from the list on success.
 */
package com.renrora.android.engine;

import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.Toast;

import com.renrora.api.RenroraResponse;
import com.renrora.api.pojo.Dm;

import java.util.ArrayList;
import java.util.Collections;

public class DmsActivity extends RenroraListActivity {

  public static String TAG = "DmsActivity";

  protected String withUserId;
  protected EditText etDmsBody;
  protected Dm dmCurrent;
  protected TableLayout tlDmsBtns;

  public DmsActivity() {
    iMainLayout = R.layout.dms;
    mIntDmsList = R.id.llDmsListView;
    blChatMode = true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    tlDmsBtns = (TableLayout) findViewById(R.id.tlDmsBtns);
    etDmsBody = (EditText) findViewById(R.id.etDmsBody);

    // Passes the touch on to the field's own handling, takes focus and reveals the send and cancel
    // buttons; returning true marks the event as handled.
    etDmsBody.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {

        v.onTouchEvent(event);
        v.requestFocus();
        Log.i("setOnTouchListener", "setOnTouchListener");
        tlDmsBtns.setVisibility(View.VISIBLE);
        return true;
      }
    });
  }

  @Override
  public void onStart() {
    super.onStart();

    // Hides the buttons until the field is touched again. The launching intent must carry extras
    // with user_id, as DmAdapter.onClick supplies; with no extras, getExtras() returns null and
    // the next line throws.
    tlDmsBtns.setVisibility(View.GONE);
    // Set With user id and fetch DMs
    withUserId = getIntent().getExtras().getString("user_id");

    rlLoading.setVisibility(View.VISIBLE);

    // onStart runs each time the activity becomes visible again, so the adapter is emptied first
    // to avoid appending the same conversation twice.
    dmAdapter.clear();
    taskDmsIndexWith(withUserId);
  }

  public void onBtnSubmitClicked(View v) {
    Log.i(TAG, "onBtnSubmitClicked");

    String body = etDmsBody.getText().toString();

    // Resource, parameters and method are set on the shared client before the task starts, and
    // closeInput runs only after the body text has been read.
    renrora.setResource("/api/dms.xml");
    Bundle params = new Bundle();
    params.putString("to_user_id", withUserId);
    params.putString("body", body);
    renrora.setParams(params);
    renrora.setMethod("POST");
    closeInput(v);
    new BackgroundTask().execute(41);
    Toast.makeText(getBaseContext(), "Envoi en cours...", Toast.LENGTH_SHORT).show();
  }

  public void onBtnCancelClicked(View v) {
    Log.i(TAG, "onBtnCancelClicked");
    closeInput(v);
  }

  public void onBtnDmDestroyClicked(View v) {
    Log.i(TAG, "onBtnDmDestroyClicked");

    // The tag was set by DmAdapter.getView. Keeping it in a field lets postExecuteDmsDestroy
    // remove that same object after the server answers.
    dmCurrent = (Dm) v.getTag();
    taskDmsDestroy(dmCurrent);
  }

  public void closeInput(View v) {
    etDmsBody.setText("");
    // Moving focus to the list takes it off the text field before the keyboard is closed.
    dmsListView.requestFocus();
    tlDmsBtns.setVisibility(View.GONE);
    ActivityHelper.closeKeyboard(this, v);
  }

  /**
   * Post REQUEST_DMS_INDEX state to fill dms List
   * 
   * @param response
   */
  @Override
  public void postExecuteDmsIndex(RenroraResponse response) {
    Log.i(TAG, "postExecuteDmsIndex");

    rlLoading.setVisibility(View.GONE);

    ArrayList<Dm> dms = response.getDms();
    if(dms != null && dms.size() > 0) {
      // The fetched page is reversed before being appended: a response of a, b, c is added as c,
      // b, a.
      Collections.reverse(dms);
      this.dms.addAll(dms);
    }
    else {
      Toast.makeText(this, "Pas de MP récupérées.", Toast.LENGTH_LONG).show();
    }

    dmAdapter.notifyDataSetChanged();

    registerForContextMenu(dmsListView);

    // Here dms is the local response list, which shadows the field, so the scroll target is the
    // count just fetched.
    if(dms != null) {
      dmsListView.setSelection(dms.size());
    }

  }

  @Override
  public void postExecuteDmsCreate(RenroraResponse response) {

    String errorMessage = response.getErrorsMessagesString();
    // An empty error string is taken as success.
    if(errorMessage.equals("")) {
      Dm dmCreated = response.getFirstDm();
      if(dmCreated != null) {

        Log.d(TAG, "DM :" + dmCreated.toString());

        // Add the created DM to the list
        dms.add(dmCreated);
        // notify data change and scroll to bottom
        dmAdapter.notifyDataSetChanged();

        Toast.makeText(getBaseContext(), "Message envoyé !", Toast.LENGTH_SHORT).show();
        // dms.size() is one past the last index, which aims the list at its end so the new message
        // is in view.
        dmsListView.setSelection(dms.size());

      }
      else {
        Log.i(TAG, "dmCreated is null !");
        Toast.makeText(getBaseContext(), "Problème lors de l'envoi du DM", Toast.LENGTH_SHORT).show();
      }
    }
    else {
      Toast.makeText(getBaseContext(), errorMessage, Toast.LENGTH_LONG).show();
    }
  }

  @Override
  public boolean postExecuteDmsDestroy(RenroraResponse response) {
    boolean success = super.postExecuteDmsDestroy(response);

    // dmCurrent is null when no destroy button has been tapped in this activity.
    if(success && dmCurrent != null) {
      dms.remove(dmCurrent);
      dmAdapter.notifyDataSetChanged();
    }

    return success;
  }

  @Override
  public void refresh() {
    // Does nothing until onStart has read the other user's id; otherwise it restarts from page 1
    // with an empty list.
    if(withUserId != null) {
      currentPageDms = 1;
      dms.clear();
      rlLoading.setVisibility(View.VISIBLE);
      taskDmsIndexWith(withUserId);
    }
  }

}
