/*
 * Runs the account tab: with no valid session it shows a sign-in form beside an about page, and
 * with one it shows a profile header, a list of profile fields and sub-tabs for items, direct
 * messages and notices. Sign-in runs in the CheckCredentials AsyncTask, and its result goes to
 * postExecuteCheckCredentials, which saves or clears the session and then calls displayIsConnected
 * to swap the two layouts. Each list refresh first sets resource, params, method and sometimes
 * host and auth on the shared renrora client, then starts a BackgroundTask with a numeric code.
 * The view id held in iSelectedSubTab decides what displaySelectedSubTab shows and what refresh
 * reloads.
 */
package com.renrora.android.engine;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.renrora.api.RenroraResponse;
import com.renrora.api.pojo.Service;
import com.renrora.api.pojo.User;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Implements OnKeyListener so that pressing Enter in the password field submits the sign-in form,
 * the same as the sign-in button.
 */
public class ParametersActivity extends RenroraListActivity implements View.OnKeyListener
{

	public static final String TAG = "ParametersActivity";

	private EditText etLogin;
	private EditText etPassword;
	/**
	 * Set to true only by the sign-in button; postExecuteCheckCredentials reads it to decide
	 * whether to count this sign-in toward the periodic invite screen.
	 */
	private boolean blNewConnection = false;
	private Button btnInfos;
	private Button btnItems;
	private Button btnDM;
	private Button btnNotices;
	/**
	 * View id of the selected sub-tab button. It must be one of the four sub-tab button ids,
	 * because onStart looks it up with findViewById and calls setSelected on the result, and
	 * refresh and displaySelectedSubTab compare it against those ids.
	 */
	private int iSelectedSubTab = R.id.btnInfos;

	/**
	 * Last login and password sent for checking; postExecuteCheckCredentials uses login to tell a
	 * real user from an empty sign-in.
	 */
	private String login;
	private String password;
	private ScrollView svNotLogged;
	private RelativeLayout rlParametersTab;
	private LinearLayout rlLogged;
	private ListView lvUserShowInfos;
	private ListView lvUserShowItems;
	private ListView lvUserShowDms;
	private ListView lvUserShowNotices;
	private ListView lvUserShowMentions;

	private WebView wvFooterAbout;

	private TextView tvUserShowInfosLogin;
	private TextView tvUserShowInfosName;
	private ImageView ivUserShowInfosImage;
	private WebView wvAbout;
	/**
	 * Wall-clock milliseconds of the most recent refresh of notices, mentions and DMs, stored by
	 * the matching refresh methods.
	 */
	private long timestampNotice = 0;
	private long timestampMentions = 0;
	private long timestampDms = 0;
	private ProgressDialog dialog;
	private ListView lvUserFields;

	/**
	 * Sets the layout and list ids for the base list activity in the constructor, so they are
	 * already in place when super.onCreate runs.
	 */
	public ParametersActivity() {
		this.iMainLayout = R.layout.parameters_tab;
		this.mIntItemsList = R.id.lvUserShowItems;
		this.mIntDmsList = R.id.lvUserShowDms;
		this.mIntNoticesList = R.id.lvUserShowNotices;
		this.mIntMentionsList = R.id.lvUserShowMentions;
		this.blDetectBackButton = true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String aboutSpeechFormat = this.getString(R.string.about_speech_intro);
		String signinSpeechFormat = this.getString(R.string.signin_speech_intro);
		
		this.rlParametersTab = (RelativeLayout) findViewById(R.id.rlParametersTab);
		this.svNotLogged = (ScrollView) this.findViewById(R.id.svNotLogged);
		this.rlLogged = (LinearLayout) this.findViewById(R.id.rlLogged);
		// Both lvUserShowInfos and lvUserFields point at the same list, so showing or hiding the
		// info sub-tab shows or hides the profile field list.
		this.lvUserShowInfos = (ListView) this
				.findViewById(R.id.lvUserFields);
		this.lvUserShowItems = (ListView) this
				.findViewById(R.id.lvUserShowItems);
		this.lvUserShowDms = (ListView) this.findViewById(R.id.lvUserShowDms);
		this.lvUserShowNotices = (ListView) this
				.findViewById(R.id.lvUserShowNotices);
		this.lvUserShowMentions = (ListView) this
				.findViewById(R.id.lvUserShowMentions);
		this.btnInfos = (Button) this.findViewById(R.id.btnInfos);
		this.btnItems = (Button) this.findViewById(R.id.btnItems);
		this.btnDM = (Button) this.findViewById(R.id.btnDM);
		this.btnNotices = (Button) this.findViewById(R.id.btnNotices);
		this.etLogin = (EditText) this.findViewById(R.id.etLogin);
		this.etPassword = (EditText) this.findViewById(R.id.etPassword);
		this.etPassword.setOnKeyListener(this);
		this.lvUserFields = (ListView) this.findViewById(R.id.lvUserFields);
		// The header and about footer are inflated on their own; the footer has its own intro text
		// and WebView, wvFooterAbout, which loadAboutUrl uses when signed in, while the layout's
		// wvAbout is used when signed out.
		View vUserShowInfos =  View.inflate(this, R.layout.user_show_infos, null);
		View vAbout = View.inflate(this, R.layout.about, null);
		
        TextView footerAboutSpeechIntro = (TextView) vAbout.findViewById(R.id.aboutSpeechIntro);
        this.wvFooterAbout = (WebView)vAbout.findViewById(R.id.wvAbout);
		
		// Header and footer are added here, before displayIsConnected sets an adapter, because
		// older Android versions reject addHeaderView after setAdapter.
		lvUserFields.addHeaderView(vUserShowInfos);
		lvUserFields.addFooterView(vAbout);
		this.ivUserShowInfosImage = (ImageView) vUserShowInfos.findViewById(R.id.userShowInfosImage);
		this.tvUserShowInfosLogin = (TextView) vUserShowInfos.findViewById(R.id.userShowInfosLogin);
		this.tvUserShowInfosName = (TextView) vUserShowInfos.findViewById(R.id.userShowInfosName);

		Service currentService = this.renrora.getCurrentService();
		String domain = currentService.getDomain();
		String host = currentService.getHost();
		String appName = this.getString(R.string.app_name);
		// In mashup mode both host and domain become the fixed main host, so the about text names
		// the main site instead of the current service.
		if(isMashup)
		{
			domain = host = "www.renrora.com";

		}
		TextView aboutSpeechIntro = (TextView) findViewById(R.id.aboutSpeechIntro);
		TextView signinSpeechIntro = (TextView) findViewById(R.id.signinSpeechIntro);
		String aboutTxt = String.format(aboutSpeechFormat, "http://"+host, domain );
		footerAboutSpeechIntro.setText(aboutTxt);
		aboutSpeechIntro.setText(aboutTxt);
		signinSpeechIntro.setText(String.format(signinSpeechFormat, appName ));
		final ProgressBar pbAbout = (ProgressBar) findViewById(R.id.progressAbout);
		this.wvAbout = (WebView) findViewById(R.id.wvAbout);
		// Shows pbAbout while a page loads and hides it when loading ends; this client is set on
		// wvAbout only, so loads in the footer WebView drive no progress bar.
		this.wvAbout.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageFinished(WebView view, String url) {
			    super.onPageFinished(view, url);

			    // stop the progress bar for page being loaded
			    pbAbout.setVisibility(View.GONE);
			}
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
			    super.onPageStarted(view, url, favicon);

			    // show the progress bar for page being loaded
			    pbAbout.setVisibility(View.VISIBLE);
			}
			
		});

		// Non-cancelable so the user cannot dismiss it while a credentials check is running; it is
		// shown only when taskCheckCredentials is called with withDialog true.
		this.dialog = new ProgressDialog(this);
		this.dialog.setMessage("Chargement...");
		this.dialog.setCancelable(false);

		if (!isPremium) {
		}

		// A stored session is checked again in silence at startup, which refreshes the current
		// user's data.
		if (this.renrora.isSessionValid()) {
			refreshInfos();
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		this.displayIsConnected();
		// Re-applies the highlight of the stored sub-tab, so the selected button stays marked
		// after the activity is restarted.
		this.findViewById(this.iSelectedSubTab).setSelected(true);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The dialog is dismissed on pause so that it is not left attached to a window that is
		// going away; onResume then builds a new one for later checks.
		this.dialog.dismiss();
	}

	@Override
	public void onResume() {
		super.onResume();
		this.dialog = new ProgressDialog(this);
		this.dialog.setMessage("Chargement...");
		this.dialog.setCancelable(false);
		// Sub-tab visibility is applied only with a valid session, because displaySelectedSubTab
		// also hides the sign-in form.
		if (this.renrora.isSessionValid()) {
			this.displaySelectedSubTab();
		}
	}

	/**
	 * @brief Method called when activity run by startActivityForResult is ended.
	 * 
	 * @note We have to refresh DMs list when we return from DmsNewActivity activity.
	 */
	@Override 
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
       // See which child activity is calling us back.
		switch (requestCode) {
		// Code 5 is the request code passed when onBtnItemsNewClicked opens DmsNewActivity. After
		// a successful send, the DM sub-tab is highlighted, stored, shown and reloaded, in that
		// order, so the new message appears in the visible list.
		case 5:
			if (resultCode == Activity.RESULT_OK) {
				View v = this.findViewById(R.id.btnDM);
				this.setSelected(v);
				this.iSelectedSubTab = v.getId();
				this.displaySelectedSubTab();
				this.refreshDms();
			}
			break;
        // Results from the profile editor are matched by UserEditActivity.CODE, the request code
        // used in btnUserEditClicked; RESULT_OK leads to no further action here.
        case UserEditActivity.CODE:
        {
            switch (resultCode) {
            case Activity.RESULT_OK:
            {
            	break;
            }
            }
        }
		}
	}
	
	/**
	 * @brief Handler of Item new button.
	 * @param view Button view
	 */
    @Override
    public void onBtnItemsNewClicked(View view)
    {
	    // The choice index picks the action: 0 opens the message composer for a result, but only
	    // after checkSession succeeds, and 1 starts the item creation screen.
	    final CharSequence[] items = {"Ecrire un Message", "Créer une Contribution"};

	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle("Composer");
	    builder.setItems(items, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int index) {
	        	Log.i("ParametersActivity", "Clicked = " + items[index]);
	        	if (index == 0) {
	        		if (checkSession()) {
	        			Intent intent = new Intent(ParametersActivity.this, DmsNewActivity.class);
	        			ParametersActivity.this.startActivityForResult(intent, 5);
	        		}
	            } else  if (index == 1) {
	            	startItemNewActivity();
	            }
	        }
	    });
	    AlertDialog alert = builder.create();
	    alert.show();
    }

	
	/**
	 * @brief Handler of session create button.
	 * @param view The view
	 */
	public void onBtnSessionCreateClicked(View view) {
		// The keyboard is closed, then the fields are looked up again; a missing field gives an
		// empty string, never null, so later equals calls on login are safe from null.
		ActivityHelper.closeKeyboard(this, view);
		EditText etLogin = (EditText) this.findViewById(R.id.etLogin);
		EditText etPassword = (EditText) this.findViewById(R.id.etPassword);
		this.login = (etLogin != null) ? etLogin.getText().toString() : "";
		this.password = (etPassword != null) ? etPassword.getText().toString()
				: "";
		this.blNewConnection = true;
		// withDialog is true so the user sees a blocking progress dialog during a manual sign-in.
		this.taskCheckCredentials(this.login, this.password, true);
	}

	/**
	 * @brief Handler of sub-tab button press.
	 * @param view 
	 *            The view
	 */

	public void onBtnSubTabClicked(View view) {

		Bundle bundle = new Bundle();
		// The stored id changes before the isSelected test, but isSelected still shows the old
		// highlight because setSelected runs only at the end. So data loads lazily: a first tap on
		// the DM tab with an empty list calls refreshDms, and a second tap on the same tab loads
		// nothing.
		this.iSelectedSubTab = view.getId();

		this.displaySelectedSubTab();
		if (!view.isSelected()) {
			int id = view.getId();

			if (id == R.id.btnInfos) {
				Log.i("ParametersActivity", "btnInfos clicked");
			} else if (id == R.id.btnItems) {
				Log.i("ParametersActivity", "btnItems clicked");
				if (this.items.size() == 0) {
					this.refreshItems();
				}
			} else if (id == R.id.btnDM) {
				Log.i("ParametersActivity", "btnDM clicked");
				if (this.dms.size() == 0) {
					this.refreshDms();
				}
			} else if (id == R.id.btnNotices) {
				Log.i("ParametersActivity", "btnNotices clicked");
				if (this.notices.size() == 0) {
					this.refreshNotices();
				}
			}
		}// if not yet selected
		this.setSelected(view);
	}
	
	/**
	 * @brief Handler of User Search button
	 * @param view 
	 *            The view
	 */	

	public void onBtnUserSearchClicked(View view) {
		Intent intent = new Intent(ParametersActivity.this, SearchUsersListActivity.class);
		ParametersActivity.this.startActivity(intent);		
	}
	
	
	/**
	 * @brief Handler of User Search button
	 * @param view 
	 *            The view
	 */	

	public void onBtnUsersSearchClicked(View view) {
		Intent intent = new Intent(ParametersActivity.this, UsersSearchActivity.class);
		ParametersActivity.this.startActivity(intent);		
	}

	/**
	 * @brief Handler of Users Connected button
	 * @param view 
	 *            The view
	 */	

	public void onBtnUsersConnectedClicked(View view) {
		Intent intent;
		intent = new Intent(ParametersActivity.this, UsersIndexListActivity.class);

		Bundle bundle = new Bundle();
		intent.putExtra("host", "www.renrora.com");
		intent.putExtra("resource", "/api/users.xml");
		// Extras give the user list screen its host, API resource and an HTML-formatted banner
		// message.
		intent.putExtra("message", "Membres du réseau <b>Renrora.com</b> actuellement <b>en ligne</b>.");

		intent.putExtras(bundle);
		ParametersActivity.this.startActivity(intent);		
	}

	/**
	 * @brief Handler of user following index button
	 * @param view 
	 *            The view
	 */	

	public void onBtnUsersIndexFollowingsClicked(View view) {
		Intent intent;
		intent = new Intent(ParametersActivity.this, UsersIndexListActivity.class);

		Bundle bundle = new Bundle();
		intent.putExtra("host", "www.renrora.com");
		// The followings, followers and blocked screens all use the current user's URI as resource
		// and differ only in the get parameter and the message.
		intent.putExtra("resource", this.renrora.getUriCurrentUser());
		intent.putExtra("params","get=followings");
		intent.putExtra("message", "<b>Amis</b> auxquels vous êtes abonnés.");

		intent.putExtras(bundle);
		ParametersActivity.this.startActivity(intent);		
	}

	/**
	 * @brief Handler of user followers index button
	 * @param view 
	 *            The view
	 */	

	public void onBtnUsersIndexFollowersClicked(View view) {
		Intent intent;
		intent = new Intent(ParametersActivity.this, UsersIndexListActivity.class);

		intent.putExtra("host", "www.renrora.com");
		intent.putExtra("resource", this.renrora.getUriCurrentUser());
		intent.putExtra("params","get=followers");
		intent.putExtra("message", "Personnes qui vous suivent : <b>Vos Fans</b>!");
		ParametersActivity.this.startActivity(intent);		
	}
	/**
	 * @brief Handler of User blocked index button
	 * @param view 
	 *            The view
	 */	

	public void onBtnUsersIndexUsersBlockedClicked(View view) {
		Intent intent;
		intent = new Intent(ParametersActivity.this, UsersIndexListActivity.class);

		intent.putExtra("host", "www.renrora.com");
		intent.putExtra("resource", this.renrora.getUriCurrentUser());
		intent.putExtra("params","get=users_blocked");
		intent.putExtra("message", "Membres qui ne peuvent plus vous <b>importuner</b>.");
		ParametersActivity.this.startActivity(intent);		
	}


	public void onBtnInviteContactsClicked(View view) {
		Intent intent = new Intent(ParametersActivity.this, InviteActivity.class);
		Bundle bundle = new Bundle();
		// The screen1 extra tells InviteActivity which screen to open: "invite", "invite_facebook"
		// or "follow".
		intent.putExtra("screen1", "invite");
		intent.putExtras(bundle);
		ParametersActivity.this.startActivity(intent);
	}
	
	public void onBtnInviteFacebookContactsClicked(View view) {
		Intent intent = new Intent(ParametersActivity.this, InviteActivity.class);
		Bundle bundle = new Bundle();
		intent.putExtra("screen1", "invite_facebook");
		intent.putExtras(bundle);
		ParametersActivity.this.startActivity(intent);
	}
	
	public void onBtnFollowContactsClicked(View view) {
		Intent intent = new Intent(ParametersActivity.this, InviteActivity.class);
		Bundle bundle = new Bundle();
		intent.putExtra("screen1", "follow");
		intent.putExtras(bundle);
		ParametersActivity.this.startActivity(intent);
	}
	/**
	 * @brief Handler of user bar button
	 * @param view 
	 */	
	public void btnUserbarClicked(View view) {

	}
	/**
	 * @brief Handler of sign up button
	 * @param view
	 */	
	public void btnSignUpHandler(View view) {
		Intent intent = new Intent(view.getContext(), SignUpActivity.class);
		this.startActivity(intent);
	}
	/**
	 * @brief Handler of user button
	 * @param view 
	 */	
	public void btnUserEditClicked(View view) {
		Intent intent = new Intent(view.getContext(), UserEditActivity.class);
		this.startActivityForResult(intent, UserEditActivity.CODE);
	}
	/**
	 * @brief Handler of session button
	 * @param view 
	 */	
	public void btnSessionDestroy(View view) {
		// The session is cleared first, so that displayIsConnected at the end sees no valid
		// session and switches to the sign-in layout; the adapters are emptied so that no stale
		// data appears on the next sign-in.
		this.renrora.clearSession(this);
		this.itemAdapter.clear();
		this.dmAdapter.clear();
		this.noticeAdapter.clear();
		this.displayIsConnected();
	}
	/**
	 * @brief Handle key event.
	 * @param view
	 * @param keyCode
	 * @param event
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean handled = false;
		// Only the key-down of Enter submits, because key-up comes as a separate event and would
		// otherwise trigger a second sign-in; returning true consumes the event.
		if ((v.getId() == R.id.etPassword)
				&& (event.getAction() == KeyEvent.ACTION_DOWN)
				&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
			this.onBtnSessionCreateClicked(v);
			handled = true;
		}
		return handled;
	}
	/**
	 * @brief Update RenroraTabActivity menu items.
	 */
	@Override
	public void updateRenroraTabItems() {
		// Hands the tab host a reference to this activity's items list, not a copy.
		RenroraTabActivity.myItems = this.items;
	}
	
	/**
	 * @brief Load about url
	 */
	public void loadAboutUrl()
	{
		String url = "http://www.renrora.com/pages/about";
		// The test_mode string resource switches the page to a test URL. The target WebView
		// depends on the session, because only one of the two layouts is visible at a time.
		if (this.getString(R.string.test_mode).equals("true")) {
			url = "http://dev.example:82/test.html";
		}
		if(this.renrora.isSessionValid())
		{
			this.wvFooterAbout.loadUrl(url);
		}
		else
		{
			this.wvAbout.loadUrl(url);
		}
	}
	/**
	 * @brief Update user info in case of logged.
	 */
	public void displayIsConnected() {
		if (this.renrora.isSessionValid()) {
			this.svNotLogged.setVisibility(View.GONE);
			this.rlLogged.setVisibility(View.VISIBLE);
			// The avatar URL must not be null; an empty URL skips image loading, and the tag
			// records which URL belongs to the image view.
			this.currentUser = this.renrora.getCurrentUser();

			String url = this.currentUser.getAvatarMediumUrl();
			this.ivUserShowInfosImage.setTag(url);

			if (!url.equals("")) {
				RenroraTabActivity.imageLoader.DisplayImage(url,
						this.ivUserShowInfosImage);
			}
			this.tvUserShowInfosLogin
					.setText("@" + this.currentUser.getLogin());
			this.tvUserShowInfosName.setText(this.currentUser.getFirstName());
			// Rebuilds nine label and value rows from the current user and sets a new adapter on
			// each call, so the list always reflects the latest currentUser.
			ArrayList<Field> fields = new ArrayList<Field>();
			fields.add(new Field("Pseudo", this.currentUser.getLogin()));
			fields.add(new Field("Prénom", this.currentUser.getFirstName()));
			fields.add(new Field("Date de naissance", this.currentUser.getBirthday()));
			fields.add(new Field("Sexe", this.currentUser.getGenderInWord()));			
			fields.add(new Field("Lieu", this.currentUser.getLocation()));
			fields.add(new Field("Score", this.currentUser.getScore()));
			fields.add(new Field("Contributions", this.currentUser.getItemsCount()));
			fields.add(new Field("Abonnements", this.currentUser.getFollowingsCount()));
			fields.add(new Field("Abonnés", this.currentUser.getFollowersCount()));
			FieldAdapter fa = new FieldAdapter(this,R.layout.field_row, fields);
			fa.setInflater((LayoutInflater) this.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE));
			this.lvUserFields.setAdapter(fa);
			// The sign-in fields are refilled with the stored credentials, so after a sign-out the
			// form is already filled in.
			this.etLogin.setText(this.renrora.getLogin());
			this.etPassword.setText(this.renrora.getPassword());
		} else {
			this.svNotLogged.setVisibility(View.VISIBLE);
			this.rlLogged.setVisibility(View.GONE);
		}
		// Runs in both branches, so the about page loads into whichever WebView is visible.
		this.loadAboutUrl();
	}

	/**
	 * @brief Refresh data of parameter tab.
	 */
	@Override
	public void refresh() {
		// Only the info branch checks the session, because refreshInfos reads the current user's
		// credentials; the list refreshes check the connection themselves.
		if (this.iSelectedSubTab == R.id.btnInfos) {
			if (this.renrora.isSessionValid()) {
				this.refreshInfos();
			}
		} else if (this.iSelectedSubTab == R.id.btnItems) {
			this.refreshItems();

		} else if (this.iSelectedSubTab == R.id.btnDM) {
			this.refreshDms();
		} else if (this.iSelectedSubTab == R.id.btnNotices) {
			this.refreshNotices();
		}
	}

	/**
	 * @brief Refresh user info.
	 */

	public void refreshInfos() {
		// Takes the credentials from the current user and rechecks them without a dialog. This
		// overwrites login and password, which postExecuteCheckCredentials then uses.
		this.login = this.renrora.getCurrentUser().getLogin();
		this.password = this.renrora.getCurrentUser().getPassword();
		this.taskCheckCredentials(this.login, this.password, false);
	}

	/**
	 * @brief Refresh items list.
	 */
	public void refreshItems() {
		Log.i("ParametersActivity", "refreshItems");
		// Clean items list
		this.items.clear();

		// Paging restarts at 1 after the list is cleared. Host and auth flag are not set here, so
		// the values last set on the shared client stay in effect. The task code is 1.
		this.currentPageItems = 1;
		this.renrora.setResource(this.renrora.getUriCurrentUser());
		this.renrora.setMethod("GET");
		Bundle bundle = new Bundle();
		Bundle params = new Bundle();
		params.putString("items", "true");
		params.putString("page", String.valueOf(this.currentPageItems));
		params.putString("per_page", this.getString(R.string.per_page));
		this.renrora.setParams(params);
		new BackgroundTask().execute(1);
		this.rlLoading.setVisibility(View.VISIBLE);
		if(RenroraTabActivity.tracker != null)
		{
			// The tracked path has the form "/<appVersion>/<appName>/me/items/1" on a fresh
			// refresh.
			RenroraTabActivity.tracker.trackPageView("/" + this.appVersion+ "/" + this.appName + "/me/items/" + this.currentPageItems );
		}
	}
	/**
	 * @brief Refresh dms list.
	 */
	public void refreshDms() {
		Log.i("ParametersActivity", "refreshDms");
		// The time is taken before the task starts and stored after it is launched, so it marks
		// when the request began, not when it ended.
		Calendar now = Calendar.getInstance();
		long nowMili = now.getTimeInMillis();
		this.taskDmsIndex();
		this.timestampDms = nowMili;
	}
	/**
	 * @brief Refresh notices list.
	 */
	public void refreshNotices() {
		Log.i("ParametersActivity", "refreshNotices");
		Calendar now = Calendar.getInstance();
		long nowMili = now.getTimeInMillis();
		this.taskNoticesIndex();

		this.timestampNotice = nowMili;
	}
	/**
	 * @brief Refresh mentions list.
	 */
	public void refreshMentions() {
		Log.i("ParametersActivity", "refreshMentions");
		Calendar now = Calendar.getInstance();
		long nowMili = now.getTimeInMillis();
		this.taskMentionsIndex();
		this.timestampMentions = nowMili;
	}
	
	/**
	 * @brief Get the dms.
	 */
	public void taskDmsIndex() {
		// Without a connection nothing happens: no loading indicator, and the list is not cleared.
		// DMs always use the fixed host with auth, task code 40.
		if (checkConnexion()) {
			this.rlLoading.setVisibility(View.VISIBLE);
			this.dms.clear();
			Bundle params = new Bundle();
			this.renrora.setResource("/api/dms.xml");
			this.renrora.setHost("www.renrora.com");
			this.renrora.setParams(params);
			this.renrora.setWithAuth(true);
			this.renrora.setMethod("GET");
			new BackgroundTask().execute(40);
			if (RenroraTabActivity.tracker != null) {
				RenroraTabActivity.tracker.trackPageView("/"
						+ this.appVersion + "/" + this.appName
						+ "/me/dms/" + this.currentPageDms);
			}
		}
	}
	
	/**
	 * @brief Get the notices.
	 */
	public void taskNoticesIndex() {
		if (checkConnexion()) {
			this.notices.clear();
			this.rlLoading.setVisibility(View.VISIBLE);
			Bundle params = new Bundle();
			this.renrora.setResource("/api/notices.xml");
			// Outside mashup mode the host is not set here, so notices go to whatever host the
			// shared client last had. The page size is fixed at 40 and the task code is 50.
			if (this.isMashup) {
				this.renrora.setHost("www.renrora.com");
			}
			params.putString("per_page", "40");
			this.renrora.setParams(params);
			this.renrora.setWithAuth(true);
			this.renrora.setMethod("GET");
			new BackgroundTask().execute(50);

			this.renrora.getCurrentService();
			if (RenroraTabActivity.tracker != null) {
				RenroraTabActivity.tracker.trackPageView("/"
						+ this.appVersion + "/" + this.appName
						+ "/me/notices");
			}
		}
	}
	/**
	 * @brief Get the mentions.
	 */
	public void taskMentionsIndex() {
		if (checkConnexion()) {
			// Clean mentions list and display loading
			this.mentions.clear();
			this.rlLoading.setVisibility(View.VISIBLE);

			Bundle params = new Bundle();
			// Mentions use the notices resource with filter=mentions, task code 51, and refill the
			// mentions list.
			this.renrora.setResource("/api/notices.xml");
			if (this.isMashup) {
				this.renrora.setHost("www.renrora.com");
			}
			params.putString("filter", "mentions");
			this.renrora.setParams(params);
			this.renrora.setWithAuth(true);
			this.renrora.setMethod("GET");
			new BackgroundTask().execute(51);
			if (RenroraTabActivity.tracker != null) {
				RenroraTabActivity.tracker.trackPageView("/"
						+ this.appVersion + "/" + this.appName
						+ "/me/mentions");
			}
		}
	}
	/**
	 * @brief Display selected tab.
	 */
	public void displaySelectedSubTab() {
		// Every list and the sign-in form are hidden first, then only the one for the selected id
		// is shown; with an unknown id nothing stays visible.
		this.lvUserShowInfos.setVisibility(View.GONE);
		this.svNotLogged.setVisibility(View.GONE);
		this.lvUserShowItems.setVisibility(View.GONE);
		this.lvUserShowDms.setVisibility(View.GONE);
		this.lvUserShowNotices.setVisibility(View.GONE);
		this.lvUserShowMentions.setVisibility(View.GONE);
		if (this.iSelectedSubTab == R.id.btnInfos) {
			this.lvUserShowInfos.setVisibility(View.VISIBLE);
		} else if (this.iSelectedSubTab == R.id.btnItems) {
			// Only the items sub-tab sets the message bar text; the other branches leave whatever
			// text it had before.
			this.tvMessageBar.setText(Html
					.fromHtml("<b>Vos</b> dernières contributions."));
			this.lvUserShowItems.setVisibility(View.VISIBLE);
		} else if (this.iSelectedSubTab == R.id.btnDM) {
			Log.i("ParametersActivity", "btnDM clicked");
			this.lvUserShowDms.setVisibility(View.VISIBLE);
		} else if (this.iSelectedSubTab == R.id.btnNotices) {
			Log.i("ParametersActivity", "btnNotice clicked");
			this.lvUserShowNotices.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * @brief Set the button state.
	 * @param view SubTab button view
	 */
	public void setSelected(View view) {
		// Clears all four sub-tab buttons and then highlights the given view, so only one button
		// looks selected at a time.
		this.btnInfos.setSelected(false);
		this.btnItems.setSelected(false);
		this.btnDM.setSelected(false);
		this.btnNotices.setSelected(false);
		view.setSelected(true);
	}
	/**
	 * @brief Try to authenticate a user in background.
	 * @param login User login
	 * @param password User password
	 * @param withDialog ProgressDialog display 
	 */

	public void taskCheckCredentials(String login, String password, boolean withDialog) {
		// The check runs only when there is a connection. The log masks the password, and the
		// dialog is shown before the task starts so that it covers the whole background call.
		if(this.checkConnexion())
		{
		Log.d(TAG, "taskCheckCredentials(" + login + ",***)");

		if (withDialog) {
			this.dialog.show();
		}

		new CheckCredentials().execute(login, password);
		}
	}

	@Override
	public void setLayoutAd() {
		// Ads go into the signed-in layout, so displayAd after each list load places them there.
		this.vgAd = this.rlLogged;
	}
	
	@Override
	public void postExecuteNoticesIndex(RenroraResponse response)
	{
		super.postExecuteNoticesIndex(response);
		this.displayAd();
	}
	
	@Override
	public void postExecuteItemsIndex(RenroraResponse response) {
		super.postExecuteItemsIndex(response);
		this.displayAd();
	}
	
	@Override
	public void postExecuteDmsIndex(RenroraResponse response)
	{
		super.postExecuteDmsIndex(response);
		this.displayAd();
	}

	public void postExecuteCheckCredentials(String response) {
		String text = "";
		// An empty response means the credentials were accepted; any other value is the error text
		// shown in a toast, after which the session is cleared.
		this.dialog.hide();

		if (response.equals("")) {

			this.renrora.saveSession(this);

			// After a successful check, an empty login clears the session again, so a blank
			// sign-in never stays signed in.
			if (!this.login.equals("")) {
				this.currentUser = this.renrora.getCurrentUser();

				text = "Bienvenue sur le réseau Renrora " + this.login;
				Toast toast = Toast.makeText(this.getBaseContext(), text,
						Toast.LENGTH_LONG);
				toast.show();

				Log.d(TAG, "refreshProfil");
				// A new User holding only this device's id is sent through taskUsersUpdate after
				// each successful sign-in.
				User u = new User();
				String uid = ActivityHelper.getAndroidUniqueId(this);
				u.setMobileId(uid);
				Log.d(TAG, "uid:" + uid);
				this.taskUsersUpdate(u);
				if (blNewConnection) {
					// Counts manual sign-ins in the settings preferences and opens the invite
					// screen on every tenth: a stored 9 becomes 10, and 10 % 10 == 0, so
					// InviteActivity opens.
					int autorunInviteCount = ActivityHelper.getIntPreference(this, "settings",
							"autorun_invite_count");
					Log.d(TAG, "autorun_invite_count = " + autorunInviteCount);
					autorunInviteCount++;
					ActivityHelper.addIntPreference(this, "settings",
							"autorun_invite_count", autorunInviteCount);
					if (autorunInviteCount % 10 == 0) {
						Intent intent = new Intent(ParametersActivity.this, InviteActivity.class);
						Bundle bundle = new Bundle();
						intent.putExtra("screen1", "invite");
						intent.putExtras(bundle);
						ParametersActivity.this.startActivity(intent);
					}
				}
			} else {
				this.renrora.clearSession(this);
				text = "Login ou mot de passe non valide";
			}
		} else {
			text = response;
			Toast toast = Toast.makeText(this.getBaseContext(), text,
					Toast.LENGTH_LONG);
			toast.show();
			this.renrora.clearSession(this);
		}
		// Always runs last, so the layout matches the session state on both the success and the
		// failure paths.
		this.displayIsConnected();
	}

	/**
	 * @brief CheckCredentials class.
	 */

	private class CheckCredentials extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... credentials) {
			// Runs off the UI thread. credentials[0] is the login and credentials[1] the password,
			// in the order taskCheckCredentials passes them; the result is an empty string on
			// success or an error message otherwise.
			boolean ret = renrora.checkCredentials(credentials[0],credentials[1]);
			return ret ? "" : "Login ou mot de passe non valide";
		}

		@Override
		protected void onPostExecute(final String response) {
			// onPostExecute runs on the UI thread, so postExecuteCheckCredentials can touch views
			// and the dialog directly.
			postExecuteCheckCredentials(response);
		}
	}

}
