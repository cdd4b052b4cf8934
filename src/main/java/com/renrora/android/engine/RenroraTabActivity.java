/*
 * Builds the app's four-tab main screen and runs its launch-time bookkeeping. Each onCreate reads
 * a persisted launch counter and increments it, and dialogsPromo uses the new value to decide
 * which promotional dialogs and which status-bar notification to show, by checking membership in
 * the static count arrays. onCreate also creates the image loader and API client that other
 * screens share through static fields, opens the item named in a launch URL once, schedules alarms
 * and finally starts the splash screen. The analytics tracker is started in onCreate and is
 * dispatched and stopped in onDestroy.
 */
package com.renrora.android.engine;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.renrora.api.Renrora;
import com.renrora.api.pojo.Item;

import java.util.ArrayList;

public class RenroraTabActivity extends TabActivity {
	
	public static final String MAP_API_KEY = "YOUR_MAP_API_KEY";
	public static final  String FACEBOOK_APP_ID_DEV = "YOUR_FACEBOOK_APP_ID_DEV";		
	public static final String FACEBOOK_APP_ID_PROD = "YOUR_FACEBOOK_APP_ID_PROD";		
	
	// Start counts at which each promotion is shown
	public static int[] POPUP_4_DL_RENRORA = {1,3,10,19};   
	/**
	 * Unlike the other arrays, these counts post a status-bar notification instead of a dialog,
	 * and only outside the mashup and isOrangeMarket branches.
	 */
	public static int[] NOTIF_4_DL_RENRORA = {1,2,20};   
	public static int[] POPUP_4_SIGNUP = {2,6,12};   
	public static int[] POPUP_4_RATING = {4};   
	public static int[] POPUP_4_WORD_OF_MOUTH = {8,25,75,125,175};   
	/**
	 * include compares these values against startCount after it has been incremented; for example,
	 * at count 9 only the invite dialog matches, while at count 2 both the download notification
	 * and the sign-up dialog fire.
	 */
	public static int[] POPUP_4_INVITE_CONTACTS = {5,7,9,15,60,120,180,220,260};   
	
	/**
	 * Set in onCreate; the sign-up dialog's "Se connecter" button uses this static reference to
	 * switch tabs.
	 */
	public static TabHost tabs;
	public static String TAG = "RenroraTabActivity";

	/**
	 * The array order fixes the tab indexes: index 0 is the top list and index 2 is
	 * ParametersActivity, which the sign-up dialog selects by number.
	 */
	private static final String TABS[] = {"TopListActivity","FriendsListActivity",
		"ParametersActivity", "RenroraAppsActivity"};

	public static final Item currentItem = null;

	/**
	 * Replaced with a new client on every onCreate; dialogsPromo reads it for the session check
	 * and the notification's icon and app name.
	 */
	public static Renrora renrora;
	
	public static ArrayList<Item> topItems = null;

	public static ArrayList<Item> myItems = null;	
	public static ArrayList<Item> friendsItems = null;
	public static ArrayList<Item> searchItems = null;
	public static ArrayList<Item> userItems = null;

	/**
	 * Persisted under "settings"/"start_count"; after onCreate it holds this launch's number, so
	 * it is 1 on the first launch.
	 */
	public static int startCount = 0;

	public static ImageLoader imageLoader = null;
	public static boolean isOrangeMarket = false;
	/**
	 * Static, so it survives a recreated activity in the same process and stops the launch URL's
	 * item from being opened a second time.
	 */
	public static boolean itemsShowLaunched = false;
	public static boolean isDevEnv = false;
	
	// Google Analytics from Google 
	public static GoogleAnalyticsTracker tracker;

	/**
	 * Each new instance replaces the shared static lists with new empty ones, so items stored by
	 * an earlier instance can no longer be reached through these fields.
	 */
	public RenroraTabActivity() {
		topItems = new ArrayList<Item>();
		myItems = new ArrayList<Item>();
		friendsItems = new ArrayList<Item>();
		searchItems = new ArrayList<Item>();
		userItems = new ArrayList<Item>();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		int currentapiVersion = Build.VERSION.SDK_INT;
		if (currentapiVersion >= 11) {
			// Allow network access on the main thread
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy); 
		}

		setContentView(R.layout.main);

	    // Negative stored values are clamped to 0, so the first launch becomes count 1 after the
	    // increment below.
	    startCount = ActivityHelper.getIntPreference(this, "settings", "start_count");
	    if(startCount < 0) startCount = 0;

        tracker = GoogleAnalyticsTracker.getInstance();
        isOrangeMarket = ActivityHelper.isOrangeMarket(this);
        isDevEnv = getString(R.string.test_mode).equals("true");
        if (isDevEnv) {
        	// In test mode the counter is forced to 3 and then incremented to 4, which is in
        	// POPUP_4_RATING, so the rating dialog opens on every test launch unless
        	// isOrangeMarket is set; 4 is also what gets saved.
        	startCount = 3;
        	tracker.setDebug(true);    
        }    
        // The 10 is the tracker's automatic dispatch period in seconds.
        tracker.start(getString(R.string.gg_analytics_ua), 10, this);

	    // The counter is incremented before it is saved, so the stored value and the one
	    // dialogsPromo reads are both this launch's number.
	    startCount++;
	    ActivityHelper.addIntPreference(this, "settings", "start_count", startCount);

	    Log.d(TAG, "start_count = "+startCount);
	    
		// These shared objects are created again on every onCreate, and getRenrora returns this
		// instance afterwards.
		imageLoader = new ImageLoader(getBaseContext());
		renrora = new Renrora(getBaseContext());
		// The session is restored before dialogsPromo runs, so its isSessionValid check reflects a
		// stored login.
		renrora.restoreSession(getBaseContext());
		
        tabs = getTabHost();
        // Starts empty; getString returns null when the extra is missing, which is why the later
        // check tests for null as well as length.
        String startSubtab = "";
        
	    Intent myIntent = getIntent();
    	if(myIntent != null) { 
    		Bundle b = myIntent.getExtras();
    		if(b != null) {
    			startSubtab = b.getString("subtab");
    		}
    	}
        
		// Each TABS entry must be the simple name of an activity in com.renrora.android.engine,
		// because the component name is built by prefixing that package.
		for(int i=0;i<TABS.length;i++)
		{
			TabHost.TabSpec tab = tabs.newTabSpec(TABS[i]);
						
			ComponentName oneActivity = new ComponentName(getBaseContext(), "com.renrora.android.engine."+TABS[i]);
			tab.setContent(new Intent().setComponent(oneActivity));

			// Only the top list tab passes on the "subtab" extra, and it does so by replacing the
			// plain intent set just above.
			if(TABS[i].equals("TopListActivity")) {
				if(startSubtab != null && startSubtab.length() > 0) {
					Intent tIntent = new Intent();
					tIntent.setComponent(oneActivity);
					tIntent.putExtra("subtab", startSubtab);
					tab.setContent(tIntent);					
				}
				tab.setIndicator(new RenroraTabView(this, R.drawable.tab_home_selector, "Tops"));
		    } else if(TABS[i].equals("FriendsListActivity")) {
				tab.setIndicator(new RenroraTabView(this, R.drawable.tab_friends_selector, "Live"));
		    } else if(TABS[i].equals("ParametersActivity")) {
				tab.setIndicator(new RenroraTabView(this, R.drawable.tab_settings_selector, "Moi"));
		    } else if(TABS[i].equals("RenroraAppsActivity")) {
				tab.setIndicator(new RenroraTabView(this, R.drawable.tab_more_selector, "Renrora"));
	        }
		    
		    tabs.addTab(tab);
		}
		
		// The first tab is selected before the dialogs open; "Se connecter" sends the user to the
		// Moi tab, where the login form is.
		tabs.setCurrentTab(0);

        // Called after all tabs are added, because the sign-up dialog's button calls
        // tabs.setCurrentTab(2).
        dialogsPromo();

		Uri currentUrl = getIntent().getData();
		
		// Open the item referenced by the launch URL, once
        if(currentUrl != null && !itemsShowLaunched) {
			String scheme = currentUrl.getScheme();
			String host = currentUrl.getHost();

			if(currentUrl.getPathSegments() != null) {
				String encodedPath = currentUrl.getEncodedPath();
				// An empty id means the URL names no item, and no screen is opened.
				String itemId= ActivityHelper.extractItemIdFromUrl(encodedPath);
								
				if(itemId.length() > 0) {			 
		        	Intent intent = new Intent(getApplicationContext(),
		        			ItemsShowActivity.class);

		        	Bundle bundle = new Bundle();
		        	
		        	bundle.putString("item_id", itemId);

		        	intent.putExtras(bundle);
		        	// The flag is set before the activity starts, so a later onCreate skips the
		        	// URL even if the intent still carries it.
		        	itemsShowLaunched = true;
		        	startActivity(intent);
				}
			}
		}
        
		// The weekly alarm is always scheduled; the daily one only when "follow_top_24h" is set,
		// which defaults to true when absent.
		ActivityHelper.setWeeklyAlarm(getBaseContext());
		boolean isDailyAlarmSet = ActivityHelper.getBooleanPreference(this,
				"settings", "follow_top_24h", true);
		if (isDailyAlarmSet) {
			ActivityHelper.setDailyAlarm(getApplicationContext());
		}
		ActivityHelper.checkFreeSpace(this);
		
		if(tracker != null)
        	tracker.trackPageView(ActivityHelper.getAppNameAndVersion(this)+"/splash");
		
		// The splash screen is launched at the end of onCreate, after the dialogs and any item
		// screen have been requested.
		Intent i = new Intent(this, SplashScreen.class);
		startActivity(i);	

	}

	/**
	 * The mashup case shows only a tips dialog at count 1, the isOrangeMarket case skips the
	 * download promotions, and any other case may show the download dialog and notification. After
	 * that come the sign-up, rating, word-of-mouth and invite checks, applied in every case.
	 * Several can match the same count, and each calls show() on its own dialog.
	 */
	public void dialogsPromo() {
		System.out.println("ItemsListActivity : start_count = "+startCount);
		
		if(ActivityHelper.isMashup(this)) {
		    if(startCount == 1) {
		      	  AlertDialog.Builder builder = new AlertDialog.Builder(this);

		  		  View view = View.inflate(this, R.layout.tips_dialog, null);
		  		  ImageView image = (ImageView) view.findViewById(R.id.image);
		  		  image.setImageResource(R.drawable.tips);
		  		  
		  		  builder.setView(view);
		        	builder.setMessage("Astuce !")
		        	
		        	.setNegativeButton("Ok !", new DialogInterface.OnClickListener() {
		        		public void onClick(DialogInterface dialog, int id) {
		        			dialog.cancel();
		        		}
		        	});
		        	AlertDialog alert = builder.create();
		        	alert.show();
		    }
		} else if(isOrangeMarket) {
			// No Renrora download promotion on the Orange market
		} else {
			
		    if(include(POPUP_4_DL_RENRORA,startCount)) {    	  
		    	  AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    
		        builder.setMessage("Cette application est seulement un des services disponibles depuis l'application " +
		        		"Renrora qui en regroupe beaucoup plus ! Si vous aimez cette application, vous allez forcément adorez l'application Renrora. " +
		        		"En plus vous allez économiser de la place !")
		        	   .setPositiveButton("Ok, Je veux voir ca !", new DialogInterface.OnClickListener() {
		        		   public void onClick(DialogInterface dialog, int id) {
		        			   Intent i = new Intent(Intent.ACTION_VIEW);
		        			   i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        			   i.setData(Uri.parse("market://details?id=com.renrora.android.renrora9"));
		        			   startActivity(i);
		        			   dialog.cancel();
		        		   }
		        	   }).setNegativeButton("Non merci", new DialogInterface.OnClickListener() {
		        		   public void onClick(DialogInterface dialog, int id) {
		        			   dialog.cancel();
		        		   }
		        	   });
		        
		        AlertDialog alert = builder.create();
		        alert.show();
		    }

		    if(include(NOTIF_4_DL_RENRORA, startCount)) {   
	    	  	NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
	    	  
	    	  	// The icon and app name come from renrora.getCurrentService(), so renrora must
	    	  	// already exist, which onCreate ensures before calling this method.
	    	  	Notification n = new Notification(
		    		        // Graphic of notification on notification bar (the status bar)
	    	  				renrora.getCurrentService().getIcon(),
	    	  				// Text on notification on notification bar only
	    	  				"Nouvelle application qui devrait vous interesser",
		    				// Time notification set to arrive on status bar
		    				System.currentTimeMillis()
	    	  			);

	    	  	// Open the Renrora application page on the market
		    		Intent i = new Intent(Intent.ACTION_VIEW);
		    		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    		i.setData(Uri.parse("market://details?id=com.renrora.android.renrora9"));
		    		PendingIntent pIntent = PendingIntent.getActivity(this, 0, i, 0);
		    		// FLAG_AUTO_CANCEL removes the notification when it is tapped, and the fixed
		    		// id 1000 makes a later notify replace it instead of stacking.
		    		n.flags = Notification.FLAG_AUTO_CANCEL;
		    		n.setLatestEventInfo(this,
		    				"Vous aimez "+renrora.getCurrentService().getAppName(),
		    				"Vous adorerez l'application Renrora !", pIntent);
		    		nm.notify(1000, n);
		    }
		}
		
		if(include(POPUP_4_SIGNUP, startCount)) {   
			// The sign-up prompt is skipped when the restored session is valid, even at a matching
			// count.
			if(!renrora.isSessionValid()) {
		    	  AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    	  builder.setMessage("Cette application est un réseau social. Les meilleures contributions sont classées " +
		    	  		"par votes des membres.  Vous aussi votez pour désigner les contributions qui vous plaisent en vous " +
		    	  		"connectant au réseau Renrora.")
		    	  		.setPositiveButton("Se connecter", new DialogInterface.OnClickListener() {
		    	  			public void onClick(DialogInterface dialog, int id) {
		    				  tabs.setCurrentTab(2);		
		    				  dialog.dismiss();
		    	  			}
		    	  		}).setNeutralButton("S'inscrire", new DialogInterface.OnClickListener() {
		            	    public void onClick(DialogInterface dialog, int id) {
			   	 		  		Intent intent = new Intent(RenroraTabActivity.this, SignUpActivity.class);
				    	    	startActivity(intent);
			            		dialog.dismiss();
		            	    }
						}).setNegativeButton("Non merci", new DialogInterface.OnClickListener() {
		        		   public void onClick(DialogInterface dialog, int id) { dialog.cancel(); }
		    	  		});
		    	  AlertDialog alert = builder.create();
		    	  alert.show(); 
			}
		}
		
		if(!isOrangeMarket) {
		    if(include(POPUP_4_RATING, startCount)) {   
		        try {
		            PackageManager manager = this.getPackageManager();
		            // The package's own name goes into the market link; any exception from the
		            // lookup is printed and no rating dialog appears.
		            final String p = manager.getPackageInfo(this.getPackageName(), 0).packageName;

		            AlertDialog.Builder builder = new AlertDialog.Builder(this);

		            builder.setMessage("Heureux de vous revoir :) Si vous aimez cette application faites-le savoir en votant pour elle !")
		            .setPositiveButton("Voter maintenant :)", new DialogInterface.OnClickListener() {
		            	public void onClick(DialogInterface dialog, int id) {
		        			   Intent i = new Intent(Intent.ACTION_VIEW);
		        			   i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        			   i.setData(Uri.parse("market://details?id="+p));
		        			   startActivity(i);
		            		dialog.dismiss();
		            	}
		        	}).setNegativeButton("Non merci", new DialogInterface.OnClickListener() {
		        		   public void onClick(DialogInterface dialog, int id) { dialog.cancel(); }
		            });

		            AlertDialog alert = builder.create();
		            alert.show();
		     
		        }catch (Exception e) {
		            e.printStackTrace();
		        }
		    }
		}
	    if(include(POPUP_4_WORD_OF_MOUTH, startCount)) {
	  	  AlertDialog.Builder builder = new AlertDialog.Builder(this);
	  	  builder.setMessage("Cette application est plus fun avec vos amis : Pensez à en parler autour de vous !")
	  	  		.setPositiveButton("J'y penserai !", new DialogInterface.OnClickListener() {
	  	  			public void onClick(DialogInterface dialog, int id) {
	  	  				dialog.cancel();
	  	  			}
	  	  		}).setNegativeButton("Non merci", new DialogInterface.OnClickListener() {
	        		   public void onClick(DialogInterface dialog, int id) { dialog.cancel(); }
	  	  		});
	      	AlertDialog alert = builder.create();
	      	alert.show();	      
	    }

	    if(include(POPUP_4_INVITE_CONTACTS, startCount)) {
	  	  AlertDialog.Builder builder = new AlertDialog.Builder(this);
	  	  builder.setMessage("Plus on est de fous, plus on rit. Penser à inviter vos contacts à vous rejoindre")
	  	  		.setPositiveButton("Inviter maintenant", new DialogInterface.OnClickListener() {
	  	  			public void onClick(DialogInterface dialog, int id) {
			   	 		  Intent intent = new Intent(RenroraTabActivity.this, InviteActivity.class);
			   	 		  Bundle bundle = new Bundle();
			        	  // Only the "screen1" extra carries data; the bundle added after it is
			        	  // empty.
			        	  intent.putExtra("screen1", "invite");
			        	  intent.putExtras(bundle);
			        	  startActivity(intent);
	  	  				dialog.dismiss();
	  	  			}
	  	  		}).setNegativeButton("Plus tard", new DialogInterface.OnClickListener() {
	        		   public void onClick(DialogInterface dialog, int id) { dialog.cancel(); }
	  	  		});
	      	AlertDialog alert = builder.create();
	      	alert.show();	      
	    }
	    
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "RenroraTab ON START !");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
        if (tracker != null) {
        	// dispatch is called before stop so that queued hits are sent before the tracker shuts
        	// down.
        	tracker.dispatch();
        	tracker.stop();
        }
	}
	
	/* Logs the last known location of the given provider */
	public void displayLocation(String provider, LocationManager location) {		 
	   // Returns null when the provider has no last fix, which the else branch logs.
	   Location loc = location.getLastKnownLocation(provider);

	   Log.d("MaPosition","provider: " + provider + "\n");
	   if(loc != null) { 
		   double latitude = loc.getLatitude();
		   double longitude = loc.getLongitude();
		   Log.d("MaPosition", "latitude,longitude: "+latitude+","+longitude+"\n");
	   } else {
		   Log.d("MaPosition","non déterminée");       		   
	   }
	}
	
	/**
	 * This creates a Renrora from the given context only when none exists yet. After onCreate has
	 * run, the instance created there is returned.
	 */
	public static Renrora getRenrora(Context context) {
		if(renrora != null) {
			return renrora;		
		} else {
			renrora = new Renrora(context);
			return renrora;
		}
	}
	
	/**
	 * A linear scan that stops at the first match and returns false for an empty array; for
	 * example, include(POPUP_4_RATING, 4) returns true.
	 */
	public static boolean include(int[] tab, int value) {	
		boolean contain=false;

		for(int i=0;i<tab.length;i++)
		{
			if(value == tab[i])
			{
				contain=true;
				break;
			}
		}
		return contain;
	}

}
