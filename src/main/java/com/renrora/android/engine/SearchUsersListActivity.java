/*
 * Searches members by query and shows them with a follow toggle on each row. onCreate replaces the
 * inherited adapter with one built for toggles, then wires Enter and touch on the query field.
 * Submitting clears the users and resets currentPageUsers to 1. The load-more footer increments
 * that counter and rebuilds the request through setRequest. Both paths start a BackgroundTask with
 * the same argument, 72. Tapping a row's toggle follows or unfollows that member, depending on the
 * current user's follow list, and restyles the button to match.
 */
package com.renrora.android.engine;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.renrora.api.pojo.User;

public class SearchUsersListActivity extends RenroraListActivity{
	protected EditText etQuery;
	protected LinearLayout llSearchTab;	
	protected TableLayout tlSearchBtns;	
	protected View mVwHeader;
	
	private String query = "";
	/**
	 * Page counter for member results, separate from the inherited item page counter; 1 is the
	 * first page.
	 */
	protected int currentPageUsers = 1;
	
	public SearchUsersListActivity(){
		super();
		iMainLayout = R.layout.search_users_tab;
		mIntUsersList = R.id.lvSearchUsers;
	}

	/**
	* Called when the activity is first created
	* @param icicle
	*/
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Search results carry the follow toggle (onTbtnUserRowClicked).
		userAdapter = new UserAdapter(this, R.layout.user_row, users, renrora, RenroraTabActivity.imageLoader, true);
		userAdapter.setInflater(getLayoutInflater());
		// The list gets the adapter only after its inflater is set.
		lvUsers.setAdapter(userAdapter);
	    
        Intent intent = getIntent();
		intent.getExtras();
		
		etQuery.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean res = false;
				
				Log.d("RenroraListActivity", "onKey " + keyCode);
				// Only the key-down half of Enter submits, so a single press is handled once.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					//Perform action on click   
					onBtnSubmitClicked(v);

					res = true;
			    }
			    return res;
			}
		});
		
		/*widgets is disable by default, they appear when etQuery is clicked*/		
		etQuery.setOnTouchListener(new View.OnTouchListener() {			
			public boolean onTouch(View v, MotionEvent event) {
				// Passes the touch on to the field so its own handling still runs, then shows the
				// submit/cancel row.
				v.onTouchEvent(event);
				v.requestFocus();
				tlSearchBtns.setVisibility(View.VISIBLE);
				
				return true;
			}
		});
		
		if (!isPremium) {
		}

		if(query.length() > 0){
			Toast.makeText(getBaseContext(), "Recherche de \""+query+"\"", Toast.LENGTH_SHORT).show(); 
			setRequest();
			new BackgroundTask().execute(72);
		}
	}	
	
	@Override
	public void onStart(){
		super.onStart();
	}

	@Override
	public void updateRenroraTabItems() {
	}

	public void onTbtnUserRowClicked(View v){
		ToggleButton tbtn = (ToggleButton) v;
		
		// The tag must hold the Integer row index for this button; a null tag would throw when it
		// is unboxed for users.get.
		Integer userPos = (Integer) tbtn.getTag();
		
		User userToFollow = users.get(userPos);
    	
        if(userToFollow != null){
            // The branch follows the current user's follow list, not the toggle's checked state.
            // Tapping an unfollowed member follows them and turns the button green; tapping a
            // followed one unfollows and restores the neutral style.
            boolean alreadyFollowed = renrora.getCurrentUser().isFollowing(userToFollow.getId());
            
            if(!alreadyFollowed){
            	taskFollowsCreate(userToFollow.getId());
            	tbtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_green_44));
        		tbtn.setTextColor(getResources().getColor(R.color.white));
        		tbtn.setShadowLayer(1, 0, 1, getResources().getColor(R.color.black));
            }
            else{
            	taskFollowsDestroy(userToFollow.getId());
            	tbtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_titlebar_submenu));
        		tbtn.setTextColor(getResources().getColor(R.color.black));
        		tbtn.setShadowLayer(0, 0, 0, getResources().getColor(R.color.white));
            }
        }
	}

	@Override
	public void setRequest(){
		// Replaces all parameters with setParams, taking page from currentPageUsers rather than
		// the item counter.
		renrora.setResource("/api/users.xml");
		Bundle params = new Bundle();
	    params.putString("q", query);
	    params.putString("per_page", getResources().getString(R.string.per_page));
	    params.putString("page", String.valueOf(currentPageUsers));
	    renrora.setParams(params);
	    renrora.setMethod("GET");
	}

	@Override
	public void uiMapping(){
		super.uiMapping();
		
		etQuery = (EditText) findViewById(R.id.etSearchUsersQuery);
		llSearchTab = (LinearLayout) findViewById(R.id.llSearchTab);
		tlSearchBtns = (TableLayout) findViewById(R.id.tlSearchBtns);
	}
	
	public void onBtnSubmitClicked(View v){
		Log.i("RenroraListActivity","onBtnSubmitClicked");
			
		if(etQuery != null)
			query = etQuery.getText().toString();

		Toast.makeText(getBaseContext(), "Recherche de \""+query+"\"", Toast.LENGTH_SHORT).show();
		users.clear();
		currentPageUsers = 1;

		// This path does not call setRequest. It sets resource and method directly and passes only
		// q through addParams.
		renrora.setResource("/api/users.xml");
	    Bundle b = new Bundle();
	    b.putString("q", query);
        renrora.addParams(b);
        renrora.setMethod("GET");

        new BackgroundTask().execute(72);
		
		onItemsIndexLoading();
		
		ActivityHelper.closeKeyboard(this, v);
		
		/*Save last search query to SharedPreferences*/
		SharedPreferences pref = getSharedPreferences("searchPrefs", MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("query", query);
		editor.commit();
		
		closeInput(v);
	}

	/** The footer brings the next page of members for the same query. */
	@Override
	public void onBtnLoadMoreClicked(View v){
		// The counter is raised before setRequest reads it. Unlike submit, users is not cleared
		// here.
		currentPageUsers++;
		setRequest();
		new BackgroundTask().execute(72);
	}

	@Override
	public void refresh(){
		// Refresh reruns the text now in the field as a fresh search from page 1, with etQuery as
		// the view whose keyboard is closed.
		onBtnSubmitClicked(etQuery);
	}

	public void onBtnCancelClicked(View v){
		Log.d("RenroraListActivity","onBtnCancelClicked");
		
		closeInput(v);
	}
	
	public void closeInput(View v){
		tlSearchBtns.setVisibility(View.GONE);
		ActivityHelper.closeKeyboard(this, v);
	}
}
