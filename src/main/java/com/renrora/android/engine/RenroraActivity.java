/*
 * Base Android activity for the app's screens. It links them to one Renrora API client and one
 * ImageLoader held in static fields of RenroraTabActivity, and picks the current service from the
 * "settings" preferences. It also drives the title bar, ads, menus, dialogs and server calls. Task
 * methods check connectivity, and most also the session, then load resource, params and method
 * into the shared Renrora and start BackgroundTask with a numeric code. postExecuteTask parses
 * each reply and routes it by that code to a handler. Hooks such as refresh, setRequest and
 * setLayoutAd do nothing here unless overridden.
 */
package com.renrora.android.engine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.BaseRequestListener;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.SessionEvents;
import com.facebook.android.SessionStore;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.swelen.ads.SwelenAdListener;
import com.swelen.ads.SwelenAdView;
import com.renrora.api.ApiHelpers;
import com.renrora.api.Http;
import com.renrora.api.Renrora;
import com.renrora.api.RenroraResponse;
import com.renrora.api.pojo.Comment;
import com.renrora.api.pojo.Dm;
import com.renrora.api.pojo.Item;
import com.renrora.api.pojo.Service;
import com.renrora.api.pojo.User;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;

import org.apache.commons.lang.ArrayUtils;
import org.apache.http.HttpResponse;

/**
 * Implements SwelenAdListener, so the ad view created in displayAd and postExecuteTaskPub reports
 * its load, show, click, close and error events to the callbacks at the end of this class.
 */
public class RenroraActivity extends Activity implements SwelenAdListener {

  public final static String TAG = "RenroraActivity";

  /**
   * Measured in whole seconds, because isTimeLapsOk truncates both timestamps to seconds before
   * comparing. With 20, a refresh attempted 19 full seconds after the previous one is refused.
   */
  public static final long REFRESH_TIME_LAPS = 20;

  /**
   * Set in onCreate from getRenrora, so it is the same object as RenroraTabActivity.renrora at
   * that moment. Every task method below writes its request settings into it.
   */
  protected Renrora renrora;

  /**
   * Read once in onCreate. The follow button and the user options dialog consult it to choose
   * between the create and destroy requests.
   */
  protected User currentUser;

  /**
   * Never assigned in this class, but the user buttons and the options dialog dereference it. It
   * must hold the shown profile before those handlers run.
   */
  protected User displayedUser;

  /**
   * Container for whichever ad is shown. displayAd returns early and postExecuteTaskPub only logs
   * when it is null.
   */
  protected ViewGroup vgAd;
  protected SwelenAdView swelenAdView;

  protected ImageView ivTitleBarIcon;
  protected TextView tvTitleBarTitle;
  protected ImageView ivBottomArrow;

  /**
   * Makes onAdError add the Admob fallback at most once per displayAd call. displayAd resets it to
   * false before requesting a new ad.
   */
  protected boolean displayAdmob = false;

  protected View mVwTitlebar;

  /**
   * True when the test_mode string resource reads "true". onCreate then also forces startCount to
   * 30, and both ad paths use the fixed test slot.
   */
  protected boolean isTestMode = false;

  /**
   * Must hold a layout id before onCreate runs. onCreate passes it to setContentView, and
   * uiMapping then looks up the title bar views inside that layout.
   */
  protected int iMainLayout;
  protected boolean isMashup = false;
  protected boolean isPremium = false;
  protected boolean isOrangeMarket = false;

  /**
   * Loaded from the start_count preference, with values below zero clamped to 0. displayAd shows
   * no ads for isOrangeMarket builds while this is below 12, so a count of 11 shows none and 12
   * does.
   */
  protected int startCount = 0;

  /**
   * Derived from the current service's type by getServiceType. At most one of the four flags is
   * true, and a type matching none of the four strings leaves all of them false.
   */
  protected String type = "picture";
  protected boolean isQuote = false;
  protected boolean isMagic = false;
  protected boolean isLink = false;
  protected boolean isPicture = false;
  /**
   * Saved by taskFollowsDestroy because postExecuteFollowsDestroy does not read a user from the
   * reply. It removes this id from the current user's followings instead.
   */
  protected String strUserUnfollowedId;

  /**
   * When true, the first back key press opens a quit confirmation instead of the default back
   * behaviour (see onKeyDown).
   */
  protected boolean blDetectBackButton = false;

  protected WebView wvRenroraAd;

  /**
   * Stays 0 until onCreate reads the current service id. onResume skips its service comparison
   * while the value is 0.
   */
  protected int lastServiceId = 0;

  /**
   * Sent as the vote parameter by taskVotesCreate. postExecuteVotesCreate adds the Facebook
   * sharing hint only when it equals "1".
   */
  protected String currentVote = "1";

  protected String appVersion;
  protected String appName;

  /**
   * Menu resource inflated by onCreateOptionsMenu. It must contain the ids that
   * onOptionsItemSelected tests for those actions to be handled here.
   */
  protected int iMenu = R.menu.menu_tab;

  protected View vMainLayout;

  /**
   * These three fields carry the target of a delete across the confirmation dialog. The Valider
   * callbacks read the field rather than the method argument, so the object passed to the most
   * recent call is the one deleted.
   */
  protected Item itemCurrent;
  protected Dm dmCurrent;
  protected Comment commentCurrent;

  /**
   * Request code for ItemsNewActivity. onActivityResult calls refresh when that activity returns
   * RESULT_OK.
   */
  protected static final int CODE = 1000;

  public Renrora getRenrora() {
    // Both activities share one Renrora through RenroraTabActivity's static field. The first caller
    // creates it, and every later caller, including background tasks, sees the same service,
    // session and request settings.
    if (RenroraTabActivity.renrora != null) {
      return RenroraTabActivity.renrora;
    }
    else {
      // The saved session is restored before the instance is stored in the static field, so no
      // caller ever receives a Renrora without its restored session.
      Renrora newRenrora = new Renrora(getBaseContext());
      newRenrora.restoreSession(getBaseContext());
      RenroraTabActivity.renrora = newRenrora;
      return newRenrora;
    }
  }

  /**
   * Same lazy pattern as getRenrora, applied to the ImageLoader kept in
   * RenroraTabActivity.imageLoader.
   */
  public ImageLoader getImageLoader() {
    if (RenroraTabActivity.imageLoader != null) {
      return RenroraTabActivity.imageLoader;
    }
    else {
      ImageLoader imageLoader = new ImageLoader(getBaseContext());
      RenroraTabActivity.imageLoader = imageLoader;
      return imageLoader;
    }
  }

  public GoogleAnalyticsTracker getTracker() {
    return null;
  }

  /**
   * Order matters: getServiceType runs last because it reads the service that the saved
   * current_service_id may have selected a few steps earlier.
   */
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // android 3.0+
    if (Build.VERSION.SDK_INT >= 11) {
      // permitAll lifts the main thread's policy checks. This covers the Facebook feed request
      // that publishOnFacebook runs through runOnUiThread.
      StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
      StrictMode.setThreadPolicy(policy);
    }

    renrora = getRenrora();

    currentUser = renrora.getCurrentUser();

    setContentView(iMainLayout);

    uiMapping();

    isMashup = ActivityHelper.isMashup(this);
    isPremium = ActivityHelper.isPremium(this);
    isOrangeMarket = ActivityHelper.isOrangeMarket(this);

    // A missing or negative stored count becomes 0, so the isOrangeMarket ad delay in displayAd
    // counts from zero.
    startCount = ActivityHelper.getIntPreference(this, "settings", "start_count");
    if (startCount < 0) {
      startCount = 0;
    }

    if (getString(R.string.test_mode).equals("true")) {
      isTestMode = true;
      // Setting 30 puts test mode past the 12-start threshold in displayAd, so ads are always
      // requested in test mode.
      startCount = 30;
    }

    String strId = ActivityHelper.getPreference(this, "settings", "current_service_id");

    // Only mashup builds restore the saved service. Other builds, or a missing or empty
    // preference, keep whichever service Renrora already has as current.
    if (isMashup && strId != null && !strId.equals("")) {
      renrora.setServiceById(Integer.parseInt(strId));
    }
    else {
      Log.w(TAG, "no service select default used");
    }

    // Recorded so onResume can later detect that another activity switched the shared service.
    lastServiceId = renrora.getCurrentService().getId();

    String since = ActivityHelper.getPreference(this, "settings", "since");
    // Seeds the since preference once with the current service's default. An existing non-empty
    // value is never overwritten here.
    if (since == null || since.equals("")) {
      ActivityHelper.addPreference(this, "settings", "since", renrora.getCurrentService()
          .getDefaultSince());
    }

    try {
      PackageManager manager = getPackageManager();
      PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
      appVersion = (info != null) ? info.versionName : "";
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    // An empty versionName is replaced by "X" so appVersion is never an empty string after this
    // point.
    if (appVersion.length() == 0) {
      appVersion = "X";
    }
    appName = this.getString(R.string.app_name);

    getServiceType();
  }

  /**
   * Must run after setContentView. onStart, onResume and changeService write into these three
   * views.
   */
  public void uiMapping() {
    ivTitleBarIcon = (ImageView) findViewById(R.id.titleBarIcon);
    tvTitleBarTitle = (TextView) findViewById(R.id.titleBarTitle);
    ivBottomArrow = (ImageView) findViewById(R.id.ivBottomArrow);
  }

  /**
   * The title bar is refreshed on every start, not only on creation. The bottom arrow is hidden
   * outside mashup builds. The checkConnexion result is ignored, and the call serves only for its
   * warning toast.
   */
  @Override
  public void onStart() {
    super.onStart();

    ivTitleBarIcon.setImageDrawable(getResources().getDrawable(renrora.getCurrentService().getIcon()));
    tvTitleBarTitle.setText(ApiHelpers.humanize(renrora.getCurrentService().getCode()));

    if (!isMashup) {
      ivBottomArrow.setVisibility(View.GONE);
    }

    checkConnexion();
  }

  public void onResume() {
    super.onResume();

    // The ad view, when one exists, follows the activity lifecycle: resumed here, paused in
    // onPause and destroyed in onDestroy.
    if (swelenAdView != null) {
      swelenAdView.resume();
    }

    Log.i(TAG, "onResume !");
    Log.d(TAG, "lastServiceId " + lastServiceId);
    Log.d(TAG, "renrora.getCurrentService().getId() " + renrora.getCurrentService().getId());

    // The Renrora instance is shared, so another activity may have switched the service while this
    // one was paused. The title bar and onServiceChanged are refreshed only when the id differs
    // from the one this activity last showed.
    if (lastServiceId > 0 && lastServiceId != renrora.getCurrentService().getId()) {
      lastServiceId = renrora.getCurrentService().getId();

      ivTitleBarIcon
          .setImageDrawable(getResources().getDrawable(renrora.getCurrentService().getIcon()));
      tvTitleBarTitle.setText(ApiHelpers.humanize(renrora.getCurrentService().getCode()));

      onServiceChanged();
    }

  }

  public void onPause() {
    super.onPause();

    if (swelenAdView != null) {
      swelenAdView.pause();
    }

  }

  public void onDestroy() {
    super.onDestroy();

    if (swelenAdView != null) {
      swelenAdView.destroy();
    }
  }

  /**
   * Flow: isOrangeMarket builds below 12 starts get no ad. Otherwise displayAdmob is reset,
   * setLayoutAd gets its chance to assign vgAd, and any previous ad is removed. Then builds whose
   * service_id resource is not "28" fetch an ad description through BackgroundTaskPub, while build
   * "28" goes straight to a Swelen view.
   */
  public void displayAd() {
    Log.d(TAG, "displayAd()");

    // Ads Admob Orange Market
    if (isOrangeMarket && startCount < 12) {
      Log.d(TAG, "Dont display ads for orange market");
    }
    else {

      displayAdmob = false;
      // Called before the null check so an override can assign vgAd. In this class it does
      // nothing, so vgAd keeps whatever value it already had.
      setLayoutAd();

      if (vgAd == null) {
        return;
      }

      ActivityHelper.removeAd(vgAd);

      // Swelen Only for twituu
      if (!getResources().getString(R.string.service_id).equals("28")) {
        new BackgroundTaskPub().execute();
      }
      else {
        Log.d(TAG, "TWITUU => SWELEN ONLY");

        String slot;

        // Slot choice, also repeated in postExecuteTaskPub: the fixed test slot in test mode, the
        // build-wide slot resource in mashup builds, and otherwise the current service's own slot
        // id.
        if (isTestMode) {
          slot = "fixed-320x50-test";
        }
        else if (isMashup) {
          slot = getResources().getString(R.string.swelen_slot_id);
        }
        else {
          slot = renrora.getCurrentService().getPubSwelenSlotId();
        }

        Log.d(TAG, "SLOT: " + slot);

        swelenAdView = new SwelenAdView(this, slot);

        swelenAdView.setAdListener(this);

        // addView throws if the child already has a parent. This check keeps the call from
        // failing.
        if (swelenAdView.getParent() == null) {
          vgAd.addView(swelenAdView);
        }
      }
    }
  }

  public void setLayoutAd() {
    return;
  }

  /**
   * Every result that carries an Intent goes to the Facebook SDK first, whatever the request code,
   * so Facebook login replies are completed. Request code 5 then only logs. CODE triggers refresh
   * on RESULT_OK.
   */
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    Log.d(TAG, "requestCode : " + requestCode);

    if (data != null)
      renrora.mFacebook.authorizeCallback(requestCode, resultCode, data);
    else
      Log.d(TAG, "facebook data==null");

    switch (requestCode) {

    case 5:

      switch (resultCode) {
      case RESULT_OK:
        Log.i(TAG, "onActivityResult wa");
        break;
      case RESULT_CANCELED:
        break;
      }
      break;
    case CODE:
      switch (resultCode) {
      case RESULT_OK:
        refresh();
        break;
      }
      break;
    }

  }

  /**
   * Public with a single View parameter, the signature Android needs for an onClick attribute in a
   * layout.
   */
  public void onBtnServicesClicked(View view) {
    Log.i(TAG, "onBtnServicesClicked");
    dialogServices();
  }

  // -------------------------------------------------------------------------
  // DMs
  // -------------------------------------------------------------------------
  public void onBtnUserDmsNewClicked(View view) {
    Log.d(TAG, "onBtnUserDmsNewClicked");
    Intent intent = new Intent(this, DmsNewActivity.class);
    intent.putExtra("toUserLogin", displayedUser.getLogin());
    this.startActivity(intent);

    String msg = "Ecrire un message à " + displayedUser.getLogin();
    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
  }

  // -------------------------------------------------------------------------
  // Follow
  // -------------------------------------------------------------------------
  public void onBtnUserFollowClicked(View view) {
    Log.d(TAG, "onBtnUserFollowClicked");
    if (checkSession()) {
      if (currentUser.isFollowing(displayedUser.getId())) {
        taskFollowsDestroy(displayedUser.getId());
      }
      else {
        taskFollowsCreate(displayedUser.getId());
      }
    }
  }

  // -------------------------------------------------------------------------
  // Options
  // -------------------------------------------------------------------------
  public void onBtnUserOptionsClicked(View view) {
    Log.d(TAG, "onBtnUserOptionsClicked");
    displayDialogUserOptions();
  }

  /**
   * The first label reflects the block state only with a valid session. Without one it keeps the
   * default, and choosing any entry then just shows the session toast.
   */
  public void displayDialogUserOptions() {
    final CharSequence[] items = { "Bloquer", "Signaler ce membre" };

    if (renrora.isSessionValid()) {
      if (currentUser.hasBlocked(displayedUser.getId())) {
        items[0] = "Débloquer";
      }
      else {
        items[0] = "Bloquer";
      }
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle("Options");
    builder.setItems(items, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int item) {
        if (checkSession()) {
          switch (item) {
          // Entry 0 blocks or unblocks depending on the current state. Entry 1 reports the user,
          // and taskFlagsUserCreate asks for its own confirmation first.
          case 0:
            if (checkSession()) {
              if (currentUser.hasBlocked(displayedUser.getId())) {
                taskUsersBlockDestroy(displayedUser.getId());
              }
              else {
                taskUsersBlockCreate(displayedUser.getId());
              }
            }
            break;
          case 1:
            taskFlagsUserCreate(displayedUser.getId());
            break;
          }
        }

      }
    });
    AlertDialog alert = builder.create();
    alert.show();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean boolFlag = true;
    if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
      if (blDetectBackButton) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage("Etes-vous sûr de vouloir quitter l'application ?");
        alert.setPositiveButton("Oui", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            finish();
          }
        });

        alert.setNegativeButton("Non", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            dialog.cancel();
          }
        });

        alert.show();
      }
      else {
        boolFlag = super.onKeyDown(keyCode, event);
      }
    }
    else {
      boolFlag = super.onKeyDown(keyCode, event);
    }

    return boolFlag;
  }

  // -------------------------------------------------------------------------
  // Items
  // -------------------------------------------------------------------------
  public void onBtnItemsNewClicked(View view) {
    startItemNewActivity();
  }

  /**
   * Shortcut that leaves the activity open after publishing.
   */
  public void authorizeAndPublishOnFacbook(final Item item) {
    authorizeAndPublishOnFacbook(item, false);
  }

  public void authorizeAndPublishOnFacbook(final Item item, final boolean closeWhenFinish) {
    Toast.makeText(RenroraActivity.this, "Partage sur Facebook en cours...", Toast.LENGTH_SHORT)
        .show();
    // Without a valid session, the app first asks for publish_stream. The post happens only in
    // onComplete, after the session is saved to both SessionStore and Renrora. Error and cancel only
    // log, so nothing is published.
    if (!renrora.mFacebook.isSessionValid()) {
      System.out.println("SESSION FACEBOOK INVALID, Autorisation en cours...");
      renrora.mFacebook.authorize(this, new String[] { "publish_stream" },
          new Facebook.DialogListener() {
            @Override
            public void onComplete(Bundle values) {
              System.out.println("onComplete");
              SessionStore.save(renrora.mFacebook, RenroraActivity.this);
              renrora.saveSession(RenroraActivity.this);
              publishOnFacebook(item, closeWhenFinish);
            }

            @Override
            public void onFacebookError(FacebookError error) {
              System.out.println("onFacebookError " + error.getMessage());
            }

            @Override
            public void onError(DialogError e) {
              System.out.println("onError");
            }

            @Override
            public void onCancel() {
              System.out.println("onCancel");
            }
          });
    }
    else {
      publishOnFacebook(item, closeWhenFinish);
    }
  }

  public void publishOnFacebook(final Item item) {
    publishOnFacebook(item, false);
  }

  /**
   * Builds the feed post. The message holds the title with a link, the link parameter uses the
   * short form with utm parameters appended (for a short app name abc it starts
   * utm_source=android_official_abc), and the picture falls back to a round icon path built from
   * the service domain and the service_id resource. lk is only logged.
   */
  public void publishOnFacebook(final Item item, final boolean closeWhenFinish) {
    Log.i("Facebook", "Publish On Facebook Start START");

    final Bundle fbParams = new Bundle();
    String utms = "utm_source=android_official_" + renrora.getCurrentService().getShortAppName()
        + "&utm_medium=facebook&utm_campaign=item_full_facebook_btn";
    fbParams.putString("message", item.getTitle() + " - http://network.example/" + item.getId());
    String lk = item.getPermalink() + "?" + utms;
    String lk2 = "http://short.example/" + item.getId() + "?" + utms;
    Log.d(TAG, "LINK =  " + lk);
    Log.d(TAG, "LINK =  " + lk2);

    fbParams.putString("link", lk2);

    String domain = renrora.getCurrentService().getDomain().toLowerCase();
    String serviceId = getResources().getString(R.string.service_id);

    String picture = item.getImageMediumUrl();
    if (picture == null || picture.equals("")) {
      picture = "http://assets.example/" + domain + "/" + serviceId
          + "/icons-mobile_round_72.png";
    }

    fbParams.putString("picture", picture);
    fbParams.putString("name", renrora.getCurrentService().getItemName() + " de "
        + item.getUser().getLogin());

    getResources().getString(R.string.app_name);
    ApiHelpers.getPackageName(getClass().getName());

    fbParams
        .putString("description",
            "Rejoins-moi sur le réseau \"Renrora\" disponible sur Android et sur iPhone ! http://www.network.example/");

    Log.i("Facebook", "Publish On Facebook END");

    // Success shows a toast and, when closeWhenFinish is true, calls closeActivity. Any exception
    // from the request becomes a long error toast instead.
    runOnUiThread(new Runnable() {
      public void run() {
        try {
          String ret = renrora.mFacebook.request("me/feed", fbParams, "POST");
          Log.d(TAG, ret);
          Toast.makeText(RenroraActivity.this, "Partage sur Facebook terminé", Toast.LENGTH_SHORT).show();
          if (closeWhenFinish) {
            closeActivity();
          }
        }
        catch (Exception e) {
          Toast.makeText(RenroraActivity.this,
              "Erreur lors du partage sur Facebook : " + e.getMessage(), Toast.LENGTH_LONG).show();
          e.printStackTrace();
        }
      }
    });
  }

  /**
   * RESULT_OK lets a caller that started this activity with CODE run its refresh in
   * onActivityResult.
   */
  public void closeActivity() {
    setResult(RESULT_OK);
    finish();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    MenuInflater inflater = getMenuInflater();
    inflater.inflate(iMenu, menu);
    return true;
  }

  /**
   * Each recognised id returns true. Any other id goes to the default handler. The plus entry
   * opens a web page for isOrangeMarket builds and a market search otherwise.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    // Handle item selection
    boolean boolean_return = false;

    int id = menuItem.getItemId();

    if (id == R.id.new_item) {
      startItemNewActivity();
      boolean_return = true;
    }
    else if (id == R.id.search) {
      Intent intent = new Intent(this, SearchListActivity.class);
      startActivity(intent);
      boolean_return = true;
    }
    else if (id == R.id.plus) {
      Intent viewIntent = new Intent("android.intent.action.VIEW");
      if (isOrangeMarket) {
        viewIntent.setData(Uri.parse("http://www.network.example"));
      }
      else {
        viewIntent.setData(Uri.parse("market://search?q=Renrora"));
      }

      startActivity(viewIntent);
      boolean_return = true;
    }
    else if (id == R.id.refresh) {
      refresh();
      boolean_return = true;
    }
    else if (id == R.id.create_shortcut) {
      // createShortcut's boolean result only chooses between the success and the error toast.
      boolean res = ActivityHelper.createShortcut(this);

      if (res) {
        Toast.makeText(getBaseContext(), "Raccourci créé !", Toast.LENGTH_SHORT).show();
      }
      else {
        Toast.makeText(getBaseContext(), "Erreur à la création du raccourci.", Toast.LENGTH_LONG)
            .show();
      }
      boolean_return = true;
    }
    else if (id == R.id.remove_cache) {
      Log.d(TAG, "START BackgroundTaskWork WORK_REMOVE_CACHE_DIR");
      // 2: remove cache dir
      new BackgroundTaskWork().execute(2);
      boolean_return = true;
    }
    else {
      boolean_return = super.onOptionsItemSelected(menuItem);
    }

    return boolean_return;
  }

  /**
   * No-op here. onServiceChanged and a successful return from the new-item screen both call it.
   */
  public void refresh() {

  }

  /**
   * Type flags are recomputed before refresh so that any refresh override sees the new service's
   * type.
   */
  public void onServiceChanged() {
    getServiceType();
    refresh();
  }

  /**
   * Reads the type from the shared Renrora's current service, so it must run after any
   * setServiceById call.
   */
  public void getServiceType() {
    type = renrora.getCurrentService().getType();
    isQuote = type.equals("quote");
    isMagic = type.equals("magic");
    isLink = type.equals("link");
    isPicture = type.equals("picture");
  }

  // --------------------------------------------
  // Multi Services
  // --------------------------------------------
  public void dialogServices() {
    if (isMashup) {
      Enumeration<Integer> keys = Renrora.SERVICES.keys();
      // One slot fewer than SERVICES, which leaves room for every entry except the service with id
      // 52 that the loop skips.
      CharSequence[] items = new CharSequence[Renrora.SERVICES.size() - 1];

      int i = 0;
      while (keys.hasMoreElements()) {

        Integer key = keys.nextElement();
        Service service = Renrora.SERVICES.get(key);

        // service 52 is not listed
        if (service != null) {
          if (service.getId() != 52) {
            items[i] = service.getAppName();
            i++;
          }
        }

      }

      Arrays.sort(items);

      CharSequence[] tab = { "> Membres connectés", "> Rechercher des membres",
          "~ Discussion : Twituu ~", "~ Blague : Jookees ~", "~ Image : Imagello ~" };

      // Indices 0 and 1 open member screens, indices 2 to 4 map to fixed service ids, and any
      // later index is looked up by its displayed name. For example, index 5 is the alphabetically
      // first service name.
      final CharSequence[] allItems = (CharSequence[]) ArrayUtils.addAll(tab, items);

      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      // The count in the title covers only the service names, not the five fixed entries.
      builder.setTitle("Choix du service (" + items.length + ")");
      builder.setItems(allItems, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int index) {
          if (index < 2) {

            if (index == 0) {
              Intent intent = new Intent(RenroraActivity.this, UsersIndexListActivity.class);
              Bundle bundle = new Bundle();
              intent.putExtra("host", "www.network.example");
              intent.putExtra("resource", "/api/users.xml");
              intent.putExtra("message",
                  "Membres du réseau <b>network.example</b> actuellement <b>connectés</b>.");
              intent.putExtras(bundle);
              startActivity(intent);
            }
            else if (index == 1) {
              Intent intent = new Intent(RenroraActivity.this, UsersSearchActivity.class);
              startActivity(intent);
            }
          }
          else {
            Service s = null;
            if (index == 2) {
              s = Renrora.SERVICES.get(28);
            }
            else if (index == 3) {
              s = Renrora.SERVICES.get(6);
            }
            else if (index == 4) {
              s = Renrora.SERVICES.get(27);
            }
            else {
              s = renrora.getServiceByAppName(allItems[index].toString());
            }
            System.out.println(s);
            changeService(s);
          }

        }
      });
      AlertDialog alert = builder.create();
      alert.show();
    }
    else {
      CharSequence[] items = new CharSequence[3];

      items[0] = "> Membres connectés";
      items[1] = "> Rechercher des membres";
      items[2] = "Mon Profil";

      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle("Menu");
      builder.setItems(items, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int index) {

          if (index == 0) {
            Intent intent = new Intent(RenroraActivity.this, UsersIndexListActivity.class);
            Bundle bundle = new Bundle();
            intent.putExtra("host", "www.network.example");
            intent.putExtra("resource", "/api/users.xml");
            intent.putExtra("message",
                "Membres du réseau <b>network.example</b> actuellement <b>connectés</b>.");
            intent.putExtras(bundle);
            startActivity(intent);
          }
          else if (index == 1) {
            Intent intent = new Intent(RenroraActivity.this, UsersSearchActivity.class);
            startActivity(intent);
          }
          else if (index == 2) {
            // Switches the shared tab host to the Moi tab, TABS[2].
            RenroraTabActivity.tabs.setCurrentTab(2); // Tabs me
          }

        }
      });
      AlertDialog alert = builder.create();
      alert.show();
    }
  }

  /**
   * Order: the preference is saved so the next onCreate restores this service, the title bar is
   * updated, the shared Renrora is switched, and lastServiceId is set first so this activity's own
   * onResume sees no change. onServiceChanged then reloads the type flags and refreshes.
   */
  protected void changeService(Service s) {
    ActivityHelper.addPreference(this, "settings", "current_service_id", String.valueOf(s.getId()));

    Log.i(TAG, "SET TITLE BAR ");

    ivTitleBarIcon.setImageDrawable(getResources().getDrawable(s.getIcon()));
    tvTitleBarTitle.setText(ApiHelpers.humanize(s.getCode()));

    renrora.setServiceById(s.getId());

    lastServiceId = s.getId();

    onServiceChanged();
  }

  // -------------------------------------------------------------------------
  // Dialogs
  // -------------------------------------------------------------------------
  protected void dialogCommentsCreate(final Item item) {
    if (checkSession()) {
      AlertDialog.Builder alert = new AlertDialog.Builder(this);
      final EditText input = new EditText(this);
      alert.setView(input);
      alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
          String strValue = input.getText().toString().trim();

          taskCommentsCreate(item, strValue);
        }
      });

      alert.setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
          dialog.cancel();
        }
      });

      alert.show();
    }
  }

  // -------------------------------------------------------------------------
  // Tasks
  // -------------------------------------------------------------------------
  public void onItemsIndexLoading() {

  }

  /**
   * Hook for configuring the shared Renrora before taskItemsIndex starts its request. It does
   * nothing here.
   */
  public void setRequest() {

  }

  /**
   * setRequest is the hook where subclasses configure the shared Renrora. It must run before
   * execute(1). onItemsIndexLoading follows once the task has started.
   */
  protected void taskItemsIndex() {
    if (checkConnexion()) {
      setRequest();

      new BackgroundTask().execute(1);

      onItemsIndexLoading();
    }
  }

  /**
   * Receives the parsed reply for task 1. It does nothing here.
   */
  public void postExecuteItemsIndex(RenroraResponse response) {
  }

  // -------------------------------------------------------------------------
  // Items
  // -------------------------------------------------------------------------
  protected void taskItemsDestroy(final Item item) {
    // Stored before the connection and session checks, so it changes even when no dialog is shown.
    itemCurrent = item;

    if (checkConnexion() && checkSession()) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage("Validez-vous la suppression ?")
          .setPositiveButton("Valider", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              // Supprimer ici
              Toast.makeText(getBaseContext(), "Suppression...", Toast.LENGTH_SHORT).show();
              renrora.setResource(Renrora.getUriItem(itemCurrent.getId()));
              Bundle params = new Bundle();
              // The request is a POST carrying _method=delete, the form override convention for a
              // DELETE. The handler for task 4 then updates the cached lists.
              params.putString("_method", "delete");
              renrora.setParams(params);
              renrora.setMethod("POST");
              new BackgroundTask().execute(4);
            }
          }).setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              dialog.cancel();
            }
          });
      AlertDialog alert = builder.create();
      alert.show();
    }
  }

  public void postExecuteItemsDestroy(RenroraResponse response) {
    String strErrorMessage = response.getErrorsMessagesString();
    String message = null;

    // Success means a non-null, empty error string. Only then is the item dropped from the three
    // shared lists held by RenroraTabActivity.
    if (strErrorMessage != null && strErrorMessage.equals("")) {
      RenroraTabActivity.topItems.remove(itemCurrent);
      RenroraTabActivity.friendsItems.remove(itemCurrent);
      RenroraTabActivity.searchItems.remove(itemCurrent);

      message = "Supprimé!";
    }
    else {
      message = strErrorMessage;
    }

    // On failure the toast shows the server's error text as it is.
    Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();
  }

  /**
   * An empty error string means the item was created. Any other value is shown in a long toast.
   */
  public void postExecuteItemsCreate(RenroraResponse response) {
    String strErrorMessage = response.getErrorsMessagesString();

    Log.i(TAG, strErrorMessage);

    if (strErrorMessage.equals("")) {
      Toast.makeText(this, "Envoi terminé, Merci !", Toast.LENGTH_SHORT).show();
    }
    else {
      Toast.makeText(this, strErrorMessage, Toast.LENGTH_LONG).show();
    }
  }

  // -------------------------------------------------------------------------
  // User
  // -------------------------------------------------------------------------
  public boolean postExecuteUsersIndex(RenroraResponse response) {
    return true;
  }

  /**
   * Success needs both status "200" and no error text. A 404 gets its own message, and other
   * failures show the error text. postExecuteTask ignores the returned boolean.
   */
  public boolean postExecuteItemsShow(RenroraResponse response) {

    String status = response.getStatus();
    String strErrorMessage = response.getErrorsMessagesString();

    Log.i(TAG, strErrorMessage);

    if (status.equals("200") && strErrorMessage.equals("")) {

      return true;
    }
    else {
      if (status.equals("404")) {
        Toast.makeText(this, "Contribution non trouvée ou supprimée", Toast.LENGTH_LONG).show();
      }
      else {
        Toast.makeText(this, strErrorMessage, Toast.LENGTH_LONG).show();
      }
      return false;
    }
  }

  // -------------------------------------------------------------------------
  // Pubs
  // -------------------------------------------------------------------------
  public Pub postExecuteTaskPub(String response) {
    Log.d(TAG, "postExecuteTaskPub");

    Pub pub = new Pub();

    if (response != null && response.length() > 0) {
      pub.parse(response);
    }
    else {
      Log.d(TAG, "Pub RennoMex : Probleme à la récupération du XML");
    }

    if (vgAd != null) {
      ActivityHelper.removeAd(vgAd);

      // Affichage de la Pub RennoMex si celle-ci n'est pas vide
      if (pub != null && !pub.isEmpty()) {
        ActivityHelper.addPub(this, vgAd, -1, pub);
      } else {
        Log.d(TAG,"Pas de pub EGS Media");

        String slot;
        if (isTestMode) {
          slot = "fixed-320x50-test";
        }
        else if (isMashup) {
          slot = getResources().getString(R.string.swelen_slot_id);
        }
        else {
          slot = renrora.getCurrentService().getPubSwelenSlotId();
        }
        
        Log.d(TAG,"Swelen Slot id = " + slot);

        swelenAdView = new SwelenAdView(this, slot);

        swelenAdView.setAdListener(this);

        if (swelenAdView.getParent() == null) {
          vgAd.addView(swelenAdView);
        }
      }

    } else {
      Log.d(TAG, "ERROR :  vgAd == null ! ...");
    }

    return pub;
  }

  /**
   * Fetches the current service's ad URL off the main thread. A missing service or URL, or any
   * exception, yields an empty string, which postExecuteTaskPub treats as no ad.
   */
  protected class BackgroundTaskPub extends AsyncTask<Void, Void, String> {

    @Override
    protected String doInBackground(Void... params) {
      String response = "";
      try {
        Renrora renrora = getRenrora();
        Service s = renrora.getCurrentService();
        
        if (s != null) {
          String url = s.getPubRennoMex();
          
          if (url != null && url.length() > 0) {
            HttpResponse httpResponse = new Http().get(url, null, null);
            RenroraResponse wresponse = new RenroraResponse(httpResponse);
            InputStream is = wresponse.getInputStream();
            response = ApiHelpers.inputStreamToString(is);
          }
        }
      }
      catch (Exception e) {
        e.printStackTrace();
      }
      return response;
    }

    @Override
    protected void onPostExecute(String response) {
      postExecuteTaskPub(response);
    }

  }

  // -------------------------------------------------------------------------
  // work
  // -------------------------------------------------------------------------

  protected class BackgroundTaskWork extends AsyncTask<Integer, Void, String> {

    private int taskType;

    protected String doInBackground(Integer... params) {
      // Stored in doInBackground and read in onPostExecute. AsyncTask makes fields written in
      // doInBackground visible to onPostExecute.
      taskType = params[0];

      switch (taskType) {
      case 1: // check cache dir
        ActivityHelper.checkRenroraCacheDir();
        break;
      case 2: // remove cache dir
        ActivityHelper.removeRenroraCacheDir();
        break;
      }

      return "ok";
    }

    protected void onPostExecute(String response) {

      postExecuteTaskWork(taskType, response);

    }
  }

  /**
   * Only code 2 produces user feedback. Code 1 is just logged.
   */
  public void postExecuteTaskWork(int taskType, String response) {

    switch (taskType) {

    case 2: // remove cache dir
      Toast.makeText(this, "Cache vidé", Toast.LENGTH_SHORT).show();
      break;

    }

    Log.d(TAG, "postExecuteTaskWork");
  }

  /**
   * Every API call goes through the one shared Renrora instance. The caller sets resource, params
   * and method just before execute(), which takes them on the caller's thread (onPreExecute), so a
   * second call that sets them before the first task's doInBackground runs doesn't change what the
   * first task sends.
   */
  protected class BackgroundTask extends AsyncTask<Integer, Void, RenroraResponse> {
    private int taskType;
    private Renrora request;

    protected void onPreExecute() {
      request = renrora.takeRequest();
    }

    protected RenroraResponse doInBackground(Integer... params) {
      // Kept for onPostExecute so postExecuteTask knows which handler receives the reply.
      taskType = params[0];
      return request.execute();
    }

    protected void onPostExecute(RenroraResponse response) {
      postExecuteTask(taskType, response);
    }
  }

  /**
   * A null reply only shows the connection error toast. Otherwise the reply is parsed once here,
   * before any handler reads its status or errors. Booleans returned by handlers are discarded,
   * and unknown codes are only logged.
   */
  public void postExecuteTask(int taskType, RenroraResponse response) {

    if (response != null) {
      response.parse();

      switch (taskType) {

      // ItemsIndex
      case 1:
        postExecuteItemsIndex(response);
        break;

      case 2:
        postExecuteItemsShow(response);
        break;

      case 3:
        postExecuteItemsCreate(response);
        break;

      case 60:
        postExecuteFlagsUserCreate(response);
        break;

      case 61:
        postExecuteFlagsItemCreate(response);
        break;

      // VotesCreate
      case 20:
        postExecuteVotesCreate(response);
        break;

      // CommentsIndex
      case 10:
        postExecuteCommentsIndex(response);
        break;

      // CommentsCreate
      case 11:
        postExecuteCommentsCreate(response);
        break;

      // CommentsDestroy
      case 12:
        postExecuteCommentsDestroy(response);
        break;

      // ItemsDestroy
      case 4:
        postExecuteItemsDestroy(response);
        break;

      case 73:
        postExecuteUsersUpdate(response);
        break;

      // user follow create
      case 30:
        postExecuteFollowsCreate(response);
        break;

      // user follow destroy
      case 31:
        postExecuteFollowsDestroy(response);
        break;

      // DmsIndex
      case 40:
        postExecuteDmsIndex(response);
        break;

      case 41:
        postExecuteDmsCreate(response);
        break;

      // DmsDestroy
      case 42:
        postExecuteDmsDestroy(response);
        break;

      case 50:
        postExecuteNoticesIndex(response);
        break;

      case 51:
        postExecuteMentionsIndex(response);
        break;

      case 72:
        postExecuteUsersIndex(response);
        break;

      case 70:
        postExecuteUsersBlockCreate(response);
        break;

      case 71:
        postExecuteUsersBlockDestroy(response);
        break;

      default:
        Log.i(TAG + ".backgroundTaskPostExecute", "Task " + taskType + " unknowed");
      }
    }
    else {
      Toast.makeText(getBaseContext(), "Erreur de connexion", Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Success needs no error text and a user in the reply. That user's id is added to the current
   * user's followings, and the session is saved so the follow state survives a restart. With no
   * errors but no user, the toast is empty and the method returns false.
   */
  public boolean postExecuteFollowsCreate(RenroraResponse response) {
    boolean boolFlag = false;
    String strErrorMessage = response.getErrorsMessagesString();
    String message = "";
    if (strErrorMessage.equals("")) {

      User followed_user = response.getFirstUser();

      if (followed_user != null) {
        message = "Abonnement effectué!";
        renrora.getCurrentUser().addFollowing(followed_user.getId());
        renrora.saveSession(this);
        System.out.println("Followings: " + renrora.getCurrentUser());
        boolFlag = true;
      }
      else {
        Log.i(TAG, "postExecuteFollowsCreate followed_user is null");
      }
    }
    else {
      message = strErrorMessage;
    }

    Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();

    return boolFlag;
  }

  /**
   * Only logs the returned user. Nothing in the session is updated.
   */
  public void postExecuteUsersUpdate(RenroraResponse response) {
    String strErrorMessage = response.getErrorsMessagesString();
    if (strErrorMessage.equals("")) {

      User user = response.getFirstUser();

      if (user != null) {
        Log.d(TAG, "User from xml : " + user);
      }
      else {
        Log.e(TAG, "postExecuteUsersUpdate user is null");
      }
    }
  }

  /**
   * Replaces the whole blocked list with the one the server returned instead of adding a single
   * id, so the local list matches the server after the call. The destroy handler below does the
   * same.
   */
  public boolean postExecuteUsersBlockCreate(RenroraResponse response) {
    boolean boolFlag = false;
    String strErrorMessage = response.getErrorsMessagesString();
    String strMessage = "";

    if (strErrorMessage.equals("")) {
      User user = response.getFirstUser();

      if (user != null) {
        strMessage = "Blocage effectué!";
        renrora.getCurrentUser().setBlockedIds(user.getBlockedIds());
        renrora.saveSession(this);
        Log.i(TAG, "Blockage: " + renrora.getCurrentUser());
        boolFlag = true;
      }
      else {
        Log.i(TAG, "postExecuteUsersBlockCreate user is null");
      }
    }
    else {
      strMessage = strErrorMessage;
    }

    Toast.makeText(getBaseContext(), strMessage, Toast.LENGTH_SHORT).show();

    return boolFlag;
  }

  public boolean postExecuteUsersBlockDestroy(RenroraResponse response) {
    boolean boolFlag = false;
    String strErrorMessage = response.getErrorsMessagesString();
    String strMessage = "";

    if (strErrorMessage.equals("")) {
      User user = response.getFirstUser();
      if (user != null) {
        strMessage = "Déblocage effectué!";
        renrora.getCurrentUser().setBlockedIds(user.getBlockedIds());
        renrora.saveSession(this);
        boolFlag = true;
        Log.i(TAG, "Blockage: " + renrora.getCurrentUser());
      }
      else {
        Log.i(TAG, "postExecuteUsersBlockDestroy user is null");
      }
    }
    else {
      strMessage = strErrorMessage;
    }

    Toast.makeText(getBaseContext(), strMessage, Toast.LENGTH_SHORT).show();
    return boolFlag;
  }

  /**
   * Both flag handlers, for users and items, only turn the reply into a thank-you or error toast.
   * The item handler also logs the reply.
   */
  public void postExecuteFlagsUserCreate(RenroraResponse response) {

    String strErrorMessage = response.getErrorsMessagesString();
    String strMessage = "";

    if (strErrorMessage.equals("")) {
      strMessage = "Signalement envoyé, merci.";
    }
    else {
      strMessage = strErrorMessage;
    }

    Toast.makeText(getBaseContext(), strMessage, Toast.LENGTH_SHORT).show();
  }

  public void postExecuteFlagsItemCreate(RenroraResponse response) {

    String strErrorMessage = response.getErrorsMessagesString();
    String strMessage = "";

    Log.d(TAG, response.toString());

    if (strErrorMessage.equals("")) {
      strMessage = "Signalement envoyé, merci.";
    }
    else {
      strMessage = strErrorMessage;
    }

    Toast.makeText(getBaseContext(), strMessage, Toast.LENGTH_SHORT).show();
  }

  /**
   * Removes the id saved by taskFollowsDestroy rather than one read from the reply, then saves the
   * session.
   */
  public boolean postExecuteFollowsDestroy(RenroraResponse response) {
    boolean boolFlag = false;
    String strErrorMessage = response.getErrorsMessagesString();
    String message = "";

    if (strErrorMessage != null && strErrorMessage.equals("")) {
      message = "Désabonnement effectué!";
      renrora.getCurrentUser().removeFollowing(strUserUnfollowedId);
      renrora.saveSession(this);
      Log.i(TAG, "Followings: " + renrora.getCurrentUser().getStrFollowings());
      boolFlag = true;
    }
    else {
      message = strErrorMessage;

    }

    Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();

    return boolFlag;
  }

  /**
   * Only shows feedback. No list is changed here.
   */
  public void postExecuteCommentsDestroy(RenroraResponse response) {
    String strErrorMessage = response.getErrorsMessagesString();
    String message = null;

    if (strErrorMessage != null && strErrorMessage.equals("")) {
      message = "Supprimé!";
    }
    else {
      message = strErrorMessage;
    }

    Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();
  }

  /**
   * On failure a leading "User " prefix, five characters, is stripped, so "User has already voted"
   * would be shown as "has already voted".
   */
  public boolean postExecuteVotesCreate(RenroraResponse response) {

    boolean boolFlag = false;
    String strMessage = "Vous avez voté !";
    String strErrorMessage = response.getErrorsMessagesString();

    if (strErrorMessage != null && strErrorMessage.equals("")) {

      if (currentVote.equals("1")) {
        strMessage += " Pensez a partager sur Facebook !";
      }

      Toast.makeText(getBaseContext(), strMessage, Toast.LENGTH_SHORT).show();
      boolFlag = true;
    }
    else {
      if (strErrorMessage.startsWith("User ")) {
        strMessage = strErrorMessage.substring(5);
      }
      else {
        strMessage = strErrorMessage;
      }
      Toast.makeText(getBaseContext(), strMessage, Toast.LENGTH_LONG).show();
    }

    return boolFlag;
  }

  // -------------------------------------------------------------------------
  // Methodes
  // -------------------------------------------------------------------------
  public boolean checkSession() {
    if (!renrora.isSessionValid()) {
      Toast.makeText(getBaseContext(), "Veuillez d'abord vous connecter depuis l'onglet \"Moi\".",
          Toast.LENGTH_LONG).show();
      return false;
    }
    else {
      return true;
    }
  }

  /**
   * Wraps isTimeLapsOk with the REFRESH_TIME_LAPS limit and a warning toast on refusal.
   */
  public boolean checkRefreshTimeLaps(long oldTimestamp) {
    if (isTimeLapsOk(oldTimestamp, REFRESH_TIME_LAPS)) {
      return true;
    }
    else {
      Toast.makeText(getBaseContext(), "Demande de rafraichissement trop rapide",
          Toast.LENGTH_LONG).show();
      return false;
    }
  }

  /**
   * Only the exact CONNECTED state counts. A null active network (none available) or a network
   * still connecting both give false and a toast.
   */
  public boolean checkConnexion() {
    ConnectivityManager mgr = (ConnectivityManager) this
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo net = mgr.getActiveNetworkInfo();
    if (net != null && net.getState().compareTo(NetworkInfo.State.CONNECTED) == 0) {
      return true;
    }
    else {
      Toast.makeText(getBaseContext(), "Veuillez vous connecter à Internet.", Toast.LENGTH_LONG)
          .show();
      return false;
    }
  }

  /**
   * Both times are truncated to whole seconds before subtracting. Example: old 1000999 ms and now
   * 1020000 ms give 1020 - 1000 = 20, which passes a 20-second limit although only 19.001 s
   * elapsed. An old timestamp of 0 always passes.
   */
  public boolean isTimeLapsOk(long oldTimestamp, long timelaps) {
    long nowInt = 0;
    long currentInt = 0;

    Calendar now = Calendar.getInstance();
    long nowMili = now.getTimeInMillis();
    nowInt = nowMili / 1000;
    currentInt = oldTimestamp / 1000;
    long diff = nowInt - currentInt;
    if (diff >= timelaps) {
      return true;
    }
    else {
      return false;
    }

  }

  // -------------------------------------------------------------------------
  // Comments
  // -------------------------------------------------------------------------
  public void taskCommentsIndex(Item item) {
    taskCommentsIndex(item.getId());
  }

  /**
   * Checks only connectivity, not the session, and asks for comments in ascending date order.
   */
  public void taskCommentsIndex(String itemId) {
    if (checkConnexion()) {
      renrora.setResource("/api/comments.xml");
      Bundle params = new Bundle();
      params.putString("item_id", itemId);
      params.putString("sort", "date_asc");
      renrora.setParams(params);
      renrora.setMethod("GET");
      new BackgroundTask().execute(10);
    }
  }

  /**
   * Receives the parsed comment list for task 10. It does nothing here.
   */
  public void postExecuteCommentsIndex(RenroraResponse response) {
  }

  public void postExecuteCommentsCreate(RenroraResponse response) {
    String strErrorMessage = response.getErrorsMessagesString();

    if (strErrorMessage.equals("")) {
      Toast.makeText(getBaseContext(), "Commentaire envoyé, Merci !", Toast.LENGTH_SHORT).show();
    }
    else {
      Toast.makeText(getBaseContext(), strErrorMessage, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Sends the vote value held in currentVote, which postExecuteVotesCreate reads again to shape
   * its message.
   */
  protected void taskVotesCreate(Item item) {
    if (checkConnexion() && checkSession()) {
      Log.i(this.getClass().getName(), "Process Vote Task!!");

      Bundle params = new Bundle();
      renrora.setResource("/api/votes.xml");
      params.putString("item_id", item.getId());
      params.putString("vote", currentVote);
      renrora.setParams(params);
      renrora.setMethod("POST");
      new BackgroundTask().execute(20);
    }
  }

  /**
   * Also skipped for a null user. mobile_id is sent only when non-empty, and the POST carries
   * _method=put to update the current user.
   */
  protected void taskUsersUpdate(User u) {

    if (checkConnexion() && checkSession() && u != null) {
      Log.d(TAG, "taskUsersUpdate");

      Bundle params = new Bundle();
      renrora.setResource(renrora.getUriCurrentUser());

      if (u.getMobileId() != null && u.getMobileId().length() > 0) {
        params.putString("mobile_id", u.getMobileId());
      }

      params.putString("_method", "put");
      renrora.setParams(params);
      renrora.setMethod("POST");

      new BackgroundTask().execute(73);
    }
  }

  /**
   * The request runs only after the user confirms. user_ids carries the single given id, and the
   * unblock variant below adds remove=true to the same resource.
   */
  protected void taskUsersBlockCreate(final String strUserId) {
    if (checkConnexion() && checkSession() && strUserId != null) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage("Validez-vous le blocage de ce membre ?")
          .setPositiveButton("Valider", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              Log.i(TAG, "taskUsersBlockCreate");

              Bundle params = new Bundle();
              renrora.setResource(renrora.getUriCurrentUserBlock());
              params.putString("user_ids", strUserId);
              renrora.setParams(params);
              renrora.setMethod("POST");
              new BackgroundTask().execute(70);
              Toast.makeText(RenroraActivity.this, "Blocage de l'utilisateur en cours...",
                  Toast.LENGTH_SHORT).show();
            }
          }).setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              dialog.cancel();
            }
          });
      AlertDialog alert = builder.create();
      alert.show();
    }
  }

  protected void taskUsersBlockDestroy(final String strUserId) {
    if (checkConnexion() && checkSession() && strUserId != null) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage("Validez-vous le déblocage de ce membre ?")
          .setPositiveButton("Valider", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              Log.i(TAG, "taskUsersBlockDestroy");

              Bundle params = new Bundle();
              renrora.setResource(renrora.getUriCurrentUserBlock());

              params.putString("user_ids", strUserId);
              params.putString("remove", "true");
              renrora.setParams(params);
              renrora.setMethod("POST");
              new BackgroundTask().execute(71);
              Toast.makeText(RenroraActivity.this, "Déblocage de l'utilisateur en cours...",
                  Toast.LENGTH_SHORT).show();
            }
          }).setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              dialog.cancel();

            }
          });
      AlertDialog alert = builder.create();
      alert.show();
    }
  }

  /**
   * The reason parameter is the fixed value reason1, and the user id is sent as user_id. The item
   * variant below sends item_id instead.
   */
  protected void taskFlagsUserCreate(final String strUserId) {
    if (checkConnexion() && checkSession() && strUserId != null) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage("Validez-vous le signalement de l'utilisateur ?")
          .setPositiveButton("Valider", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              Log.i(TAG, "taskFlagsUserCreate");

              Bundle params = new Bundle();
              renrora.setResource("/api/flags.xml");
              params.putString("flag", "reason1");
              params.putString("user_id", strUserId);
              renrora.setParams(params);
              renrora.setMethod("POST");
              new BackgroundTask().execute(60);
              Toast.makeText(RenroraActivity.this, "Signalement de l'utilisateur en cours...",
                  Toast.LENGTH_SHORT).show();
            }
          }).setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              dialog.cancel();

            }
          });
      AlertDialog alert = builder.create();
      alert.show();
    }
  }

  protected void taskFlagsItemCreate(final Item item) {
    if (checkConnexion() && checkSession() && item != null) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage("Validez-vous le signalement de la contribution ?")
          .setPositiveButton("Valider", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              Log.i(TAG, "taskFlagsUserCreate");

              Bundle params = new Bundle();
              renrora.setResource("/api/flags.xml");
              params.putString("flag", "reason1");
              params.putString("item_id", item.getId());
              renrora.setParams(params);
              renrora.setMethod("POST");
              new BackgroundTask().execute(61);
              Toast.makeText(RenroraActivity.this, "Signalement de la contribution en cours...",
                  Toast.LENGTH_SHORT).show();
            }
          }).setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              dialog.cancel();

            }
          });
      AlertDialog alert = builder.create();
      alert.show();
    }
  }

  /**
   * Setting the method before the params is harmless, since all three settings are taken together
   * when execute is called.
   */
  protected void taskCommentsCreate(Item item, String comment) {
    if (checkConnexion() && checkSession()) {
      Toast.makeText(getApplicationContext(), "Envoi en cours...", Toast.LENGTH_SHORT).show();
      Log.i(TAG, "taskCommentsCreate");
      renrora.setResource("/api/comments.xml");
      renrora.setMethod("POST");
      Bundle params = new Bundle();
      params.putString("item_id", item.getId());
      params.putString("body", comment);
      renrora.setParams(params);
      new BackgroundTask().execute(11);
    }
  }

  protected void taskCommentsDestroy(Comment comment) {
    // Stored before the checks, and the confirm callback reads this field rather than the
    // argument.
    commentCurrent = comment;

    if (checkConnexion() && checkSession()) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage("Validez-vous la suppression ?")
          .setPositiveButton("Valider", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              // Supprimer ici

              Toast.makeText(getBaseContext(), "Suppression...", Toast.LENGTH_SHORT).show();
              renrora.setResource(renrora.getUriComment(commentCurrent.getId()));
              Bundle params = new Bundle();
              params.putString("_method", "delete");
              renrora.setParams(params);
              renrora.setMethod("POST");
              new BackgroundTask().execute(12);

            }
          }).setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              dialog.cancel();
            }
          });
      AlertDialog alert = builder.create();
      alert.show();
    }
  }

  /**
   * Follows are created by posting followed_user_id. The reply's user is then added locally by
   * postExecuteFollowsCreate.
   */
  protected void taskFollowsCreate(String strUserId) {
    if (checkConnexion() && checkSession()) {
      Log.i(TAG, "taskFollowsCreate");
      Bundle params = new Bundle();
      renrora.setResource("/api/follows.xml");
      params.putString("followed_user_id", strUserId);
      renrora.setParams(params);
      renrora.setMethod("POST");
      new BackgroundTask().execute(30);
      Toast.makeText(this, "Abonnement en cours...", Toast.LENGTH_SHORT).show();
    }
  }

  protected void taskFollowsDestroy(String strUserId) {
    if (checkConnexion() && checkSession()) {
      // Saved before the request so postExecuteFollowsDestroy knows which id to drop, since it
      // does not read one from the reply.
      strUserUnfollowedId = strUserId;
      Log.i(TAG, "taskFollowsDestroy");

      Bundle params = new Bundle();
      renrora.setResource(renrora.getUriFollow(strUserId));
      params.putString("_method", "delete");
      renrora.setParams(params);
      renrora.setMethod("POST");
      new BackgroundTask().execute(31);
      Toast.makeText(this, "Désabonnement en cours...", Toast.LENGTH_SHORT).show();
    }
  }

  // -------------------------------------------------------------------------
  // Dms
  // -------------------------------------------------------------------------
  public void taskDmsIndexWith(String strUserId) {
    if (checkConnexion() && checkSession() && strUserId != null) {
      renrora.setResource("/api/dms.xml");
      Bundle params = new Bundle();
      params.putString("with", strUserId);
      params.putString("sort", "desc");
      renrora.setParams(params);
      renrora.setHost("www.network.example");
      renrora.setWithAuth(true);
      renrora.setMethod("GET");

      new BackgroundTask().execute(40);
    }
  }

  /**
   * Receives the parsed message list for task 40. It does nothing here.
   */
  public void postExecuteDmsIndex(RenroraResponse response) {
  }

  protected void taskDmsDestroy(Dm dm) {
    // Stored before the null and session checks, and the confirm callback deletes whatever this
    // field holds then.
    dmCurrent = dm;

    if (checkConnexion() && checkSession() && dm != null) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage("Validez-vous la suppression ?")
          .setPositiveButton("Valider", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              // Supprimer ici
              Toast.makeText(getBaseContext(), "Suppression...", Toast.LENGTH_SHORT).show();
              renrora.setResource(renrora.getUriDm(dmCurrent.getId()));
              Bundle params = new Bundle();
              params.putString("_method", "delete");
              renrora.setParams(params);
              renrora.setMethod("POST");
              new BackgroundTask().execute(42);
            }
          }).setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              dialog.cancel();
            }
          });
      AlertDialog alert = builder.create();
      alert.show();
    }
  }

  /**
   * Returns whether the delete succeeded, shown to the user as a short or long toast.
   * postExecuteTask ignores the returned value.
   */
  public boolean postExecuteDmsDestroy(RenroraResponse response) {
    String strErrorMessage = response.getErrorsMessagesString();

    boolean bln_ret;

    if (strErrorMessage.equals("")) {
      Toast.makeText(getBaseContext(), "MP supprimé !", Toast.LENGTH_SHORT).show();
      bln_ret = true;
    }
    else {
      Toast.makeText(getBaseContext(), strErrorMessage, Toast.LENGTH_LONG).show();
      bln_ret = false;
    }

    return bln_ret;

  }

  public void postExecuteDmsCreate(RenroraResponse response) {
  }

  // -------------------------------------------------------------------------
  // Notices
  // -------------------------------------------------------------------------
  public void postExecuteNoticesIndex(RenroraResponse response) {
  }

  // -------------------------------------------------------------------------
  // Mentions
  // -------------------------------------------------------------------------
  public void postExecuteMentionsIndex(RenroraResponse response) {
  }

  /**
   * Started for a result with CODE, so a RESULT_OK from the new-item screen makes onActivityResult
   * call refresh.
   */
  public void startItemNewActivity() {
    if (checkSession()) {
      Intent intent = new Intent(this, ItemsNewActivity.class);
      startActivityForResult(intent, CODE);
    }
  }

  public void trackPageView(String pageUrl) {

  }

  @Override
  public void onAdClick(SwelenAdView view) {
    Log.d(TAG, "SWELEN onAdClick");
  }

  @Override
  public void onAdClose(SwelenAdView view) {
    Log.d(TAG, "SWELEN onAdClose");
  }

  /**
   * Error codes 1 to 4 are logged by name. Then, once per displayAd and only outside build "28",
   * Admob is tried when the current service has a non-empty Admob id. runOnUiThread keeps that
   * view change on the main thread whichever thread delivers the callback.
   */
  @Override
  public void onAdError(SwelenAdView view, int error) {
    
    Log.d(TAG, "SWELEN onAdError error=" + error);

    switch (error) {
    case 1:
      Log.d(TAG, "SwelenAdView.ERR_CANT_CONNECT");
      break;
    case 2:
      Log.d(TAG, "SwelenAdView.ERR_BAD_DATA");
      break;
    case 3:
      Log.d(TAG, "SwelenAdView.ERR_NO_AD_FOUND");
      break;
    case 4:
      Log.d(TAG, "SwelenAdView.ERR_LOADING_ASSETS");
      break;
    }
    
    Log.d(TAG,"Pas de pub Swelen");

    Log.d(TAG, "Affichage Pub Admob");

    String serviceId = this.getResources().getString(R.string.service_id);

    if (!displayAdmob && !serviceId.equals("28")) {
      displayAdmob = true;
      runOnUiThread(new Runnable() {
        public void run() {
          try {
            String admobId = renrora.getCurrentService().getAdmobId();
            if (admobId != null && admobId.length() > 0) {
              ActivityHelper.addAdmob(RenroraActivity.this, vgAd, -1,
                  admobId);
            }
          }
          catch (Exception e) {
            e.printStackTrace();
          }

        }
      });
    }

  }

  @Override
  public Boolean onAdLoaded(SwelenAdView view) {
    Log.d(TAG, "SWELEN onAdLoaded");
    return null;
  }

  @Override
  public void onAdShow(SwelenAdView view) {
    Log.d(TAG, "SWELEN onAdShow");
  }

  /**
   * Prints any Facebook request reply it receives.
   */
  public class SampleRequestListener extends BaseRequestListener {

    public void onComplete(final String response, final Object state) {
      System.out.println("FB  RESPONSE : " + response);
    }
  }

  /**
   * Forwards login dialog outcomes to SessionEvents. A cancel is reported as a login error with
   * the text "Action Canceled".
   */
  private final class LoginDialogListener implements Facebook.DialogListener {
    public void onComplete(Bundle values) {
      SessionEvents.onLoginSuccess();
    }

    public void onFacebookError(FacebookError error) {
      SessionEvents.onLoginError(error.getMessage());
    }

    public void onError(DialogError error) {
      SessionEvents.onLoginError(error.getMessage());
    }

    public void onCancel() {
      SessionEvents.onLoginError("Action Canceled");
    }
  }

  /**
   * Auth and logout listeners that only print progress to standard output.
   */
  public class SampleAuthListener implements SessionEvents.AuthListener {

    public void onAuthSucceed() {
      System.out.println("You have logged in! ");

    }

    public void onAuthFail(String error) {
      System.out.println("Login Failed: " + error);

    }
  }

  public class SampleLogoutListener implements SessionEvents.LogoutListener {
    public void onLogoutBegin() {
      System.out.println("Logging out...");

    }

    public void onLogoutFinish() {
      System.out.println("You have logged out! ");

    }
  }

  /**
   * On logout finish it clears the stored Facebook session through SessionStore. Auth success and
   * logout start do nothing.
   */
  private class SessionListener implements SessionEvents.AuthListener, SessionEvents.LogoutListener {

    public void onAuthSucceed() {

    }

    public void onAuthFail(String error) {

      System.out.println("AUTH FAIL !!!!");

    }

    public void onLogoutBegin() {

    }

    public void onLogoutFinish() {
      SessionStore.clear(RenroraActivity.this);

    }
  }

}
