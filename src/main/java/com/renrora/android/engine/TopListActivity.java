/*
 * Shows ranked item lists for a period held in strSince: realtime, 24h, 7d or forever. onCreate
 * binds the period buttons and resolves strSince from the "subtab" extra, the saved "since"
 * preference or the "forever" default. It then loads items and sets the message bar and the
 * follow-24h button. Tapping a period button clears the list, resets to page 1, saves the choice
 * and reloads. setRequest turns strSince and the page into GET parameters. The follow-24h button
 * flips a boolean preference and a daily alarm, and checkFollowTop24h restyles the button to
 * match.
 */
package com.renrora.android.engine;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.renrora.api.RenroraResponse;
import com.renrora.api.pojo.Service;
import com.renrora.api.pojo.User;

/**
 * Controller for handling display of top screens
 * ex: Top 24h, Top 7d, Top Forever.
 */
public class TopListActivity extends RenroraListActivity{
	public static final String TAG = "TopListActivity";

	protected String strSince;
	protected User following;

	protected String currentVote = "1";
	protected Button clickedButton;
	
	protected LinearLayout llTopTab;
	protected Button btn24h, btn7d, btnForever;
	protected Button btnFollowTop24h;

	public TopListActivity(){
		super();
		iMainLayout = R.layout.top_tab;
		mIntItemsList = R.id.lvTopItems;
		blDetectBackButton = true;
	}
      
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		Log.i(TAG, "onCreate");
		
		llTopTab = (LinearLayout) findViewById(R.id.llTopTab);
		btn24h = (Button) findViewById(R.id.btn24h); 
		btn7d = (Button) findViewById(R.id.btn7d); 
		btnForever = (Button) findViewById(R.id.btnForever);
		// The follow button sits inside the message bar view, so it is looked up there and not in
		// the activity layout.
		btnFollowTop24h = (Button) vMessageBar.findViewById(R.id.btnMessageBarFollowTop24h);

		// Must run before the request and updateMessagebar, which both read strSince and would
		// fail on null.
		setCurrentSelectedSince();
		
		new BackgroundTaskWork().execute(1);
		
		taskItemsIndex();

		// In mashup mode the service picker opens only while startCount is exactly 1.
		if (isMashup) {
			if(RenroraTabActivity.startCount == 1)
				dialogServices();
	    }

		// The button's look is restored from the stored preference, which defaults to false when
		// unset.
		boolean isFollowTop24h = ActivityHelper.getBooleanPreference(this, "settings", "follow_top_24h", false);
		checkFollowTop24h(isFollowTop24h);
		
		updateMessagebar();
	}
	
	@Override
	public void setLayoutAd(){
		vgAd = llTopTab;
	}
	
	@Override
	public void onStart(){
		super.onStart();
		
		Log.i(TAG, "onStart");
	}
	
	@Override
	public void onResume(){
		super.onResume();

		Log.i(TAG, "onResume");
	}
	
	@Override
	public void onPause(){
		super.onPause();

		Log.i(TAG, "onPause");
	}
	
	@Override
	public void onStop(){
		super.onStop();

		Log.i(TAG, "onStop");
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		
		Log.i(TAG, "onStop");
		
		// An exception from the ad view is printed rather than thrown out of onDestroy.
		try{
			swelenAdView.destroy();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void setRequest(){
		renrora.setResource("/api/items.xml");
		renrora.setMethod("GET");

		Bundle b = new Bundle();

		// Parameters are rebuilt with setParams on each call: since, page from currentPageItems,
		// and per_page from resources.
		b.putString("since", strSince);	
		b.putString("page", String.valueOf(currentPageItems));
		
		Log.d(TAG, "this.getString(R.string.per_page) = " + this.getString(R.string.per_page));
	    
		b.putString("per_page", this.getString(R.string.per_page));
		
		renrora.setParams(b);
	}
	
	public void updateMessagebar(){
		// Hidden first so it shows only for 24h; a value matching none of the four leaves the bar
		// text unchanged.
		btnFollowTop24h.setVisibility(View.GONE);

		if(strSince.equals("realtime"))
		{
			tvMessageBar.setText(Html.fromHtml("<b>Dernières</b> contributions !"));
		}
		else if(strSince.equals("24h"))
		{
			btnFollowTop24h.setVisibility(View.VISIBLE);

			tvMessageBar.setText(Html.fromHtml("Le top de la journée d'<b>hier</b> !"));
		}
		else if(strSince.equals("7d"))
		{
			tvMessageBar.setText(Html.fromHtml("Le top de la <b>semaine</b> !"));
		}
		else if(strSince.equals("forever"))
		{
			tvMessageBar.setText(Html.fromHtml("Les <b>meilleures</b> contributions !"));
		}
	}
	
	@Override
	public Pub postExecuteTaskPub(String str){
		return super.postExecuteTaskPub(str);
	}

	@Override
	protected void taskItemsIndex(){
		super.taskItemsIndex();

	    Log.d(TAG, "tracker trackPageView");
	    
	    if(RenroraTabActivity.tracker != null){
		    // The page-view path is built in steps. Version v, name n, service code c, period 24h
		    // and page 2 give "/v/n/c/top/24h/2". The code segment is added only in mashup mode
		    // with a non-null code.
		    String GAStringCode = "/"+appVersion+"/"+appName+"/";

		    if(ActivityHelper.isMashup(this) && renrora != null){
		    	Service s = renrora.getCurrentService();
		    	if(s.getCode() != null)
		    		GAStringCode+=s.getCode()+"/";
		    }

		    GAStringCode += "top/"+strSince+"/"+currentPageItems;

		    RenroraTabActivity.tracker.trackPageView(GAStringCode);
	    }
	}
	
	@Override
	public void postExecuteItemsIndex(RenroraResponse response){
		super.postExecuteItemsIndex(response);

		// The ad is shown only after the items response has been handled by the parent.
		displayAd();
	}	

	@Override
	public void updateRenroraTabItems() {
		// Assigns a reference, so the tab host and this activity share one list.
		RenroraTabActivity.topItems = items;
	}
	
	public void setCurrentSelectedSince(){
		Intent intent = getIntent();
		Bundle b;
        String subtab = "";

        if(intent != null){
        	b = intent.getExtras();

        	if(b != null)
        	{
        		/* Subtab requested by the caller */
        		subtab = b.getString("subtab");
        		// A missing subtab becomes "", so the length check below never sees null.
        		if(subtab == null)
        			subtab = "";
        	}
        }

        strSince = ActivityHelper.getPreference(this, "settings", "since");

        // Precedence is a non-empty subtab first, then the saved preference, then "forever". A
        // subtab of "7d" with a saved "24h" gives "7d", and the subtab is not saved.
        if(subtab.length() > 0)
        {
        	/* Requested subtab overrides the saved since */
        	strSince = subtab;
        }
        else if(strSince == null || strSince.equals(""))
		{
			strSince = "forever";
		}

		// Realtime selects no button here, and an unknown value selects none of the three.
		if(!strSince.equals("realtime")){
			/* Sets the correct selected subnav btn */
			if(strSince.equals("24h"))
			{
				setSelected(btn24h);
			}
			else if(strSince.equals("7d"))
			{
				setSelected(btn7d);
			}
			else if(strSince.equals("forever"))
			{
				setSelected(btnForever);
			}
		}
	}

    public void setSelected(View vw){
		// All four buttons are cleared before the given one is selected, so exactly one stays
		// selected. The realtime button has no field and is looked up each time.
		findViewById(R.id.btnRealtime).setSelected(false);
		btn24h.setSelected(false); 
		btn7d.setSelected(false);
		btnForever.setSelected(false);

		vw.setSelected(true);
	}

    public void onBtnFollowTop24h(View v){
    	boolean follow_top_24h = false;
		boolean isFollowTop24h = ActivityHelper.getBooleanPreference(this, "settings", "follow_top_24h", false);
		
		// The stored state is flipped, and the preference and alarm change together.
		// follow_top_24h stays false in the off branch, so checkFollowTop24h receives the new
		// state.
		if(isFollowTop24h){
			ActivityHelper.addBooleanPreference(this, "settings", "follow_top_24h", false);
			ActivityHelper.removeDailyAlarm(getBaseContext());
			Toast.makeText(this, "Vous ne serez plus prévenu des prochains Top 24h", Toast.LENGTH_LONG).show();
		}
		else{
			ActivityHelper.addBooleanPreference(this, "settings", "follow_top_24h", true);
			follow_top_24h = true;
			
			ActivityHelper.setDailyAlarm(getBaseContext());
			Toast.makeText(this, "Vous serez désormais prévenu des prochains Top 24h", Toast.LENGTH_LONG).show();
		}

		checkFollowTop24h(follow_top_24h);
    }

    public void checkFollowTop24h(boolean checked){
    	// Padding is 10dp horizontally and 2dp vertically in pixels. It is reapplied in both
    	// branches after the background changes, since a new background drawable can replace the
    	// view's padding.
    	int pl = ActivityHelper.getDp2Pixels(this.getApplicationContext(), 10);
    	int ptb = ActivityHelper.getDp2Pixels(this.getApplicationContext(), 2);

    	if(checked){
    		btnFollowTop24h.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_green_44));
    		btnFollowTop24h.setTextColor(getResources().getColor(R.color.white));
    		btnFollowTop24h.setShadowLayer(1, 0, 1, getResources().getColor(R.color.black));
    		btnFollowTop24h.setText("Abonné");
    		btnFollowTop24h.setPadding(pl, ptb, pl, ptb);
    	}
    	else{
    		btnFollowTop24h.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_titlebar_submenu));
    		btnFollowTop24h.setTextColor(getResources().getColor(R.color.black));
    		btnFollowTop24h.setShadowLayer(0, 0, 0, getResources().getColor(R.color.white));
    		btnFollowTop24h.setText("S'abonner");
    		btnFollowTop24h.setPadding(pl, ptb, pl, ptb);
    	}
    }
	
	public void btnSinceClick(View v){
		setSelected(v);
		
		// The adapter is notified right after clearing, so the old period's rows disappear before
		// the new load.
		items.clear();
		itemAdapter.notifyDataSetChanged();
		
		currentPageItems = 1;

		// An id outside the four cases leaves strSince unchanged.
		switch(v.getId()){
			case R.id.btnRealtime:
				strSince = "realtime";
			break;
			case R.id.btn24h:
				strSince = "24h";
			break;
			case R.id.btn7d:
				strSince = "7d";
			break;
			case R.id.btnForever:
				strSince = "forever";
			break;
		}

		// Saving the choice makes the next onCreate without a subtab start on this period.
		ActivityHelper.addPreference(this, "settings", "since", strSince);

		updateMessagebar();
		
		taskItemsIndex();
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode){
	        case CODE:
		        // Only RESULT_OK for the CODE request triggers a refresh; other results and
		        // request codes are ignored.
		        switch (resultCode) {
		        	case RESULT_OK:
		        		refresh();
		        	break;
		        }
		    break;
        }
	}
}
