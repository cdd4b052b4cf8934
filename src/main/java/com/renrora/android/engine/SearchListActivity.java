/*
 * Searches items by free-text query and shows the results in the list inherited from
 * RenroraListActivity. The constructor fills the inherited layout and list id fields, and
 * uiMapping binds the query field and the submit/cancel row. A query comes either from the "query"
 * extra at launch or from the submit handler. In both cases setRequest turns it into a GET on the
 * items resource for the current page, and a BackgroundTask runs it. updateRenroraTabItems hands
 * the result list to the tab host.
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

/** 
 * Class handler of the search screen
 */
public class SearchListActivity extends RenroraListActivity{
	protected EditText etQuery;
	protected LinearLayout llSearchTab;	
	protected TableLayout tlSearchBtns;	
	protected View mVwHeader;
	
	/**
	 * Starts as "" rather than null so the length check in onCreate works when no extra is given.
	 */
	private String query = "";
	
	public SearchListActivity(){
		super();
		iMainLayout = R.layout.search_tab;
		mIntItemsList = R.id.lvSearchItems;
	}

	/**
	* Called when the activity is first created
	* @param icicle
	*/
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
	    
        Intent intent = getIntent();
		Bundle b = intent.getExtras();

		if(b != null){
			// The extra is optional; a null or empty value is set back to "" below, so later
			// length() calls never see null.
			query = b.getString("query");
			
			if(query != null && !query.equals("")){
				Log.d("RenroraListActivity", "query to load: " + " " + query);
				etQuery.setText(query);
			}
			else {
				query = "";
			}
		}
		
		/*widgets is disable by default, they appear when etQuery is clicked*/		
		etQuery.setOnTouchListener(new View.OnTouchListener() {			
			public boolean onTouch(View v, MotionEvent event) {
				// The event is passed on to the field first so its normal cursor and focus
				// handling still runs; returning true then stops any further handling of the
				// touch.
				v.onTouchEvent(event);
				v.requestFocus();
				tlSearchBtns.setVisibility(View.VISIBLE);
				
				return true;
			}
		});
		
		etQuery.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean res = false;
				
				// Only the key-down half of Enter submits, so one press does not submit twice
				// through its key-up event.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					//Perform action on click   
					onBtnSubmitClicked(v);

					res = true;
			    }
			    return res;
			}
		});

		if (!isPremium) {
		}

		// An empty query sends no request, so opening the screen without an extra shows no results
		// until the user submits.
		if(query.length() > 0){
			Toast.makeText(getBaseContext(), "Recherche de \""+query+"\"", Toast.LENGTH_SHORT).show(); 
			setRequest();
			new BackgroundTask().execute(1);
		}

		updateMessagebar();		
	}

	public void updateMessagebar(){
		tvMessageBar.setText("Voici le résultat de votre recherche");
	}

	@Override
	public void setRequest(){		    
		// Parameters are rebuilt with setParams on each call: q from the field, per_page from
		// resources and page from the inherited currentPageItems counter.
		renrora.setResource("/api/items.xml");
		Bundle params = new Bundle();
	    params.putString("q", query);
	    params.putString("per_page", getResources().getString(R.string.per_page));
	    params.putString("page", String.valueOf(currentPageItems));
	    renrora.setParams(params);
	    renrora.setMethod("GET");
	}

	@Override
	public void uiMapping(){
		super.uiMapping();
		
		etQuery = (EditText) findViewById(R.id.etSearchQuery);
		Log.d("RenroraListActivity", "etQuery = " + etQuery);
		llSearchTab = (LinearLayout) findViewById(R.id.llSearchTab);
		tlSearchBtns = (TableLayout) findViewById(R.id.tlSearchBtns);		
	}
	
	public void onBtnSubmitClicked(View v){
		Log.i("RenroraListActivity","onBtnSubmitClicked");
			
		if(etQuery != null)
			query = etQuery.getText().toString();

		Toast.makeText(getBaseContext(), "Recherche de \""+query+"\"", Toast.LENGTH_SHORT).show();
		// The list is emptied and the page reset to 1 before the request, so a new query starts
		// from its first page without the previous query's items.
		items.clear();
		currentPageItems = 1;

		setRequest();
		new BackgroundTask().execute(1);
		
		onItemsIndexLoading();
		
		ActivityHelper.closeKeyboard(this, v);
		
		/*Save last search query to SharedPreferences*/
		SharedPreferences pref = getSharedPreferences("searchPrefs", MODE_PRIVATE);
		// The query is stored under "query" in the private "searchPrefs" file; commit writes it
		// synchronously.
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("query", query);
		editor.commit();
		closeInput(v);
	}	
	
	public void onBtnCancelClicked(View v){
		Log.d("RenroraListActivity","onBtnCancelClicked");
		
		closeInput(v);
	}

	public void closeInput(View v){
		// GONE rather than INVISIBLE, so the hidden row takes no space in the layout.
		tlSearchBtns.setVisibility(View.GONE);
		ActivityHelper.closeKeyboard(this, v);
	}
	
	@Override
	public void updateRenroraTabItems() {
		// This assigns a reference, so the static field on RenroraTabActivity and this activity
		// share one list object.
		RenroraTabActivity.searchItems = items;
	}
}
