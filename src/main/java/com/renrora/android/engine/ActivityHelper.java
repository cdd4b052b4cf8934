/*
 * Static helpers used by the app's activities, grouped by task. Preferences are read and written
 * one key at a time through private SharedPreferences files, build flags come from string
 * resources, and sharing builds one short text per item for every channel. The folder methods
 * decide where ImageLoader keeps its files. addPub and addAdmob mark the views they insert so that
 * removeAd can find them later. The alarm methods schedule repeating broadcasts to AlarmReceiver,
 * each identified by a request code.
 */
package com.renrora.android.engine;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.ads.AdView;
import com.swelen.ads.SwelenAdView;
import com.renrora.api.Renrora;
import com.renrora.api.pojo.Item;
import com.renrora.api.pojo.User;

import fr.rennomex.EGSInstance;
import fr.rennomex.ESGMediaStaticURL;

import java.io.File;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the activities: preferences, build flags, sharing, ads, alarms and the
 * renrora cache folder.
 */
public class ActivityHelper {
	/**
	 * Log tag used when an ad link fails to open in addPub.
	 */
	public static final String TAG = "ActivityHelper";

	/**
	 * Marks the views that addPub and addAdmob put in an ad container, so removeAd finds them.
	 */
	private static final String AD_TAG = "renrora_ad";

	/**
	 * Request codes of the two alarm PendingIntents; because they differ, the daily and weekly
	 * alarms exist side by side and neither replaces the other.
	 */
	private static final int ALARM_DAILY = 24;
	private static final int ALARM_WEEKLY = 7;

	/**
	 * Below this many free bytes, checkFreeSpace warns.
	 */
	private static final long MIN_FREE_SPACE = 5 * 1024 * 1024;

	// -------------------------------------------------------------------------
	// Preferences
	// -------------------------------------------------------------------------
	public static String getPreference(Context context, String file, String key) {
		// Opens the named file in private mode on every call; a key never written gives "".
		return context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, "");
	}

	public static void addPreference(Context context, String file, String key, String value) {
		// commit writes to disk before returning; its success result is ignored.
		context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	/**
	 * 0 when the key was never written.
	 */
	public static int getIntPreference(Context context, String file, String key) {
		return context.getSharedPreferences(file, Context.MODE_PRIVATE).getInt(key, 0);
	}

	public static void addIntPreference(Context context, String file, String key, int value) {
		context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putInt(key, value).commit();
	}

	public static boolean getBooleanPreference(Context context, String file, String key, boolean defaultValue) {
		return context.getSharedPreferences(file, Context.MODE_PRIVATE).getBoolean(key, defaultValue);
	}

	public static void addBooleanPreference(Context context, String file, String key, boolean value) {
		context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
	}

	// -------------------------------------------------------------------------
	// Build flags
	// -------------------------------------------------------------------------
	public static boolean isMashup(Context context) {
		// Exact, case-sensitive match, so a resource value of "True" or "1" counts as false.
		return context.getString(R.string.mashup).equals("true");
	}

	public static boolean isPremium(Context context) {
		return context.getString(R.string.premium).equals("true");
	}

	public static boolean isOrangeMarket(Context context) {
		return context.getString(R.string.orange_market).equals("true");
	}

	// -------------------------------------------------------------------------
	// UI
	// -------------------------------------------------------------------------
	/**
	 * As RenroraActivity.checkConnexion, for the activities that are not RenroraActivity.
	 */
	public static boolean checkConnexion(Context context) {
		ConnectivityManager mgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = mgr.getActiveNetworkInfo();
		// compareTo equal to 0 means the state is exactly CONNECTED, so CONNECTING counts as
		// offline; a null network (no active connection) goes straight to the toast.
		if (net != null && net.getState().compareTo(NetworkInfo.State.CONNECTED) == 0) {
			return true;
		}
		Toast.makeText(context, "Veuillez vous connecter à Internet.", Toast.LENGTH_LONG).show();
		return false;
	}

	public static void closeKeyboard(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// A null view has no window token to hide from, so the call is skipped.
		if (imm != null && view != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public static int getDp2Pixels(Context context, int dp) {
		// Adding 0.5 before the cast rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 +
		// 0.5 = 5.0, so 5, where a plain cast would give 4.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * The gender icon, in its Android or iPhone variant when the user has that phone.
	 */
	public static int getGenderResource(User user) {
		if (user.isFemale()) {
			// The Android check comes first, so a user who has both phones gets the Android icon.
			return user.hasAndroid() ? R.drawable.icon_female_android
					: user.hasIphone() ? R.drawable.icon_female_iphone : R.drawable.icon_female;
		}
		return user.hasAndroid() ? R.drawable.icon_male_android
				: user.hasIphone() ? R.drawable.icon_male_iphone : R.drawable.icon_male;
	}

	/**
	 * Type 0 is an item's menu, type 1 a user's. Follow or unfollow and block or unblock follow the
	 * current user's lists; delete shows only on the current user's own item.
	 */
	public static void personalizeMenu(Menu menu, Renrora renrora, String userId, int type) {
		// Without a valid session current is null, so following, blocked and own are all false:
		// follow and block show, unfollow, unblock and delete are hidden.
		User current = renrora.isSessionValid() ? renrora.getCurrentUser() : null;
		boolean following = current != null && current.isFollowing(userId);
		boolean blocked = current != null && current.hasBlocked(userId);
		boolean own = current != null && userId != null && userId.equals(current.getId());

		// Follow and block are offered only for another user, never for the current user.
		setMenuItemVisible(menu, R.id.cm_follows_create, !following && !own);
		setMenuItemVisible(menu, R.id.cm_follows_destroy, following);
		setMenuItemVisible(menu, R.id.cm_users_block_create, !blocked && !own);
		setMenuItemVisible(menu, R.id.cm_users_block_destroy, blocked);
		setMenuItemVisible(menu, R.id.cm_items_destroy, type == 0 && own);
		// A user's menu hides the actions that only make sense for an item.
		if (type == 1) {
			int[] itemOnly = { R.id.cm_share, R.id.cm_copy, R.id.cm_votes_create_for, R.id.cm_comments_create,
					R.id.cm_flags_item_create };
			for (int id : itemOnly) {
				setMenuItemVisible(menu, id, false);
			}
		}
	}

	private static void setMenuItemVisible(Menu menu, int id, boolean visible) {
		// findItem returns null when the inflated menu lacks this id, so a menu with fewer entries
		// is left as it is.
		MenuItem menuItem = menu.findItem(id);
		if (menuItem != null) {
			menuItem.setVisible(visible);
		}
	}

	public static String pluralize(int n, String one, String many) {
		// Values from -1 to 1 take the singular form, so 0 is singular too; n fills the %d, so
		// pluralize(3, ...) with "%d sont membres" gives "3 sont membres".
		return String.format(Math.abs(n) < 2 ? one : many, n);
	}

	public static void disableViewWithAnim(View view) {
		AlphaAnimation anim = new AlphaAnimation(1.0f, 0.3f);
		anim.setDuration(300);
		// fillAfter keeps the view at the final alpha after the animation ends; only the look
		// changes and the view's enabled state is left untouched.
		anim.setFillAfter(true);
		view.startAnimation(anim);
	}

	public static void enableViewWithAnim(View view) {
		AlphaAnimation anim = new AlphaAnimation(0.3f, 1.0f);
		anim.setDuration(300);
		anim.setFillAfter(true);
		view.startAnimation(anim);
	}

	// -------------------------------------------------------------------------
	// Sharing
	// -------------------------------------------------------------------------
	/**
	 * The short link, which the launcher's intent filter opens in the app.
	 */
	private static String getShareText(Item item) {
		// Title, a space, then the short link ending in the item's id; share, copy, shareTwitter,
		// shareSMS and shareMail all send this same text.
		return item.getTitle() + " http://short.example/" + item.getId();
	}

	public static void share(Context context, Item item) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, item.getTitle());
		intent.putExtra(Intent.EXTRA_TEXT, getShareText(item));
		// The chooser lets the user pick any app that accepts plain text.
		context.startActivity(Intent.createChooser(intent, "Partager"));
	}

	public static void copy(Context context, Item item) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		// The title is only the clip's label; the pasted content is the share text.
		clipboard.setPrimaryClip(ClipData.newPlainText(item.getTitle(), getShareText(item)));
		Toast.makeText(context, "Copié !", Toast.LENGTH_SHORT).show();
	}

	public static void shareTwitter(Context context, Item item) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://twitter.com/home?status="
				+ URLEncoder.encode(getShareText(item))));
		context.startActivity(intent);
	}

	public static void shareSMS(Context context, Item item) {
		// An "sms:" URI with no number opens the messaging app; the sms_body extra fills in the
		// message.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"));
		intent.putExtra("sms_body", getShareText(item));
		context.startActivity(intent);
	}

	public static void shareMail(Context context, Item item) {
		// ACTION_SENDTO with "mailto:" offers only e-mail apps.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
		intent.putExtra(Intent.EXTRA_SUBJECT, item.getTitle());
		intent.putExtra(Intent.EXTRA_TEXT, getShareText(item));
		context.startActivity(Intent.createChooser(intent, "Envoyer par e-mail"));
	}

	/**
	 * Asks the launcher for a shortcut to RenroraTabActivity; true when the request was sent.
	 */
	public static boolean createShortcut(Context context) {
		try {
			Intent shortcutIntent = new Intent(context, RenroraTabActivity.class);
			shortcutIntent.setAction(Intent.ACTION_MAIN);
			Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
			intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
			intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.app_name));
			intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
					Intent.ShortcutIconResource.fromContext(context, R.drawable.icon));
			context.sendBroadcast(intent);
			// True means only that the broadcast went out, not that a launcher handled it.
			return true;
		}
		catch (Exception e) {
			// Any failure while building or sending the request is printed and reported as false.
			e.printStackTrace();
			return false;
		}
	}

	// -------------------------------------------------------------------------
	// Storage
	// -------------------------------------------------------------------------
	/**
	 * The renrora folder: on the card when mounted, else in the app's cache, apart from the session
	 * file that ApiHelpers keeps there, so that clearing the images keeps the session.
	 */
	static File getRenroraDir(Context context) {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// With a mounted card the folder is on external storage, so it is shared across app
			// reinstalls.
			return new File(Environment.getExternalStorageDirectory(), "renrora");
		}
		return new File(context.getCacheDir(), "renrora");
	}

	private static File getRenroraCacheDir() {
		// Uses the folder of the loader that already exists, so the files removed are the ones it
		// actually wrote.
		if (RenroraTabActivity.imageLoader != null) {
			return RenroraTabActivity.imageLoader.cacheDir;
		}
		return new File(Environment.getExternalStorageDirectory(), "renrora");
	}

	public static boolean checkRenroraCacheDir() {
		File dir = getRenroraCacheDir();
		// True when the folder exists or was just created; false when mkdirs failed.
		return dir.exists() || dir.mkdirs();
	}

	/**
	 * Deletes the files of the renrora folder; the folder itself stays.
	 */
	public static void removeRenroraCacheDir() {
		deleteContent(getRenroraCacheDir());
	}

	/**
	 * Subfolders are emptied first because File.delete fails on a non-empty folder; listFiles
	 * gives null for a missing folder, which deletes nothing.
	 */
	private static void deleteContent(File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					deleteContent(f);
				}
				f.delete();
			}
		}
	}

	public static void checkFreeSpace(Context context) {
		try {
			// The parent of the renrora folder is measured, because the renrora folder itself may
			// not exist yet.
			StatFs stat = new StatFs(getRenroraDir(context).getParent());
			// Available blocks times block size: 1000 blocks of 4096 bytes give 4,096,000 bytes,
			// below the 5,242,880 of MIN_FREE_SPACE, so the toast shows.
			long free = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
			// A storage that reports no blocks at all gives no measure, so no warning.
			if (stat.getBlockCountLong() > 0 && free < MIN_FREE_SPACE) {
				Toast.makeText(context, "Espace de stockage presque plein : pensez à vider le cache.",
						Toast.LENGTH_LONG).show();
			}
		}
		catch (Exception e) {
			// A path StatFs cannot read is printed and gives no warning.
			e.printStackTrace();
		}
	}

	// -------------------------------------------------------------------------
	// Misc
	// -------------------------------------------------------------------------
	/**
	 * "/1234" or "/items/1234-titre" give "1234"; a path without an item id gives "".
	 */
	public static String extractItemIdFromUrl(String path) {
		if (path != null) {
			// The pattern is anchored at the start and the digits are greedy: "/items/1234-titre"
			// gives "1234", and "/users/12" gives "" because "users/" is not allowed.
			Matcher m = Pattern.compile("^/(?:items/)?(\\d+)").matcher(path);
			if (m.find()) {
				return m.group(1);
			}
		}
		return "";
	}

	public static String getAndroidUniqueId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// A missing id gives "" so callers never receive null.
		return id != null ? id : "";
	}

	/**
	 * "/version/app name", the prefix of the tracked page views.
	 */
	public static String getAppNameAndVersion(Context context) {
		String version = "";
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// A missing versionName or a failed lookup gives "X", so the result looks like "/X/"
		// followed by the app name.
		if (version == null || version.length() == 0) {
			version = "X";
		}
		return "/" + version + "/" + context.getString(R.string.app_name);
	}

	// -------------------------------------------------------------------------
	// Ads
	// -------------------------------------------------------------------------
	public static void removeAd(ViewGroup group) {
		// Walks backwards so that removing a child does not shift the index of a child not yet
		// checked.
		for (int i = group.getChildCount() - 1; i >= 0; i--) {
			View child = group.getChildAt(i);
			// The tag matches the frames made by addPub and the views made by addAdmob; views of
			// the other ad class are removed by their type.
			if (AD_TAG.equals(child.getTag()) || child instanceof SwelenAdView) {
				group.removeViewAt(i);
			}
		}
	}

	/**
	 * Shows the RennoMex ad's image at index (-1 appends); a tap opens its link, and an inter://
	 * link starts the RennoMex interstitial of its "pid-sid".
	 */
	public static void addPub(final RenroraActivity activity, ViewGroup group, int index, Pub pub) {
		final String link = pub.getLink();
		// The image's own tag belongs to ImageLoader, so the mark goes on a frame around it.
		FrameLayout frame = new FrameLayout(activity);
		frame.setTag(AD_TAG);
		ImageView iv = new ImageView(activity);
		iv.setAdjustViewBounds(true);
		iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		frame.addView(iv, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		frame.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					if (ESGMediaStaticURL.isIntertitialLink(link)) {
						// The filtered link is split on "-" into the two numbers; a missing part
						// or a non-number throws, and the catch below logs it.
						String[] ids = ESGMediaStaticURL.filterInterURL(link).split("-");
						new EGSInstance(activity).startInterstitial(activity, Integer.parseInt(ids[0]),
								Integer.parseInt(ids[1]));
					}
					else if (link.length() > 0) {
						activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
					}
				}
				catch (Exception e) {
					Log.e(TAG, "Pub link " + link + " : " + e);
				}
			}
		});
		group.addView(frame, index, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		// The image is requested after the frame is in place; the loader sets it once the bitmap
		// arrives.
		activity.getImageLoader().DisplayImage(pub.getImage(), iv);
	}

	public static void addAdmob(Activity activity, ViewGroup group, int index, String admobId) {
		AdView adView = new AdView(activity, admobId);
		// The tag lets removeAd find this view again.
		adView.setTag(AD_TAG);
		group.addView(adView, index);
	}

	// -------------------------------------------------------------------------
	// Alarms
	// -------------------------------------------------------------------------
	/**
	 * The alarm's broadcast to AlarmReceiver; subtab is the Tops subtab its notification opens.
	 */
	private static PendingIntent getAlarmIntent(Context context, int requestCode, String subtab) {
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.putExtra("subtab", subtab);
		// FLAG_UPDATE_CURRENT reuses an existing PendingIntent with the same request code and
		// replaces its subtab extra, which is why the setter and removeDailyAlarm, building an
		// equal intent, reach the same alarm.
		return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Next time at 10:00 on the given day of week (0 for any day) after now.
	 */
	private static long nextTime(int dayOfWeek, long interval) {
		Calendar c = Calendar.getInstance();
		if (dayOfWeek > 0) {
			// Setting the day stays within the current calendar week, which can fall before now;
			// the loop below then moves it forward.
			c.set(Calendar.DAY_OF_WEEK, dayOfWeek);
		}
		c.set(Calendar.HOUR_OF_DAY, 10);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		long time = c.getTimeInMillis();
		// Steps by whole intervals until the time is in the future: at 15:00, with a daily
		// interval, today's 10:00 becomes tomorrow's 10:00; at 09:00 it stays today.
		while (time <= System.currentTimeMillis()) {
			time += interval;
		}
		return time;
	}

	/**
	 * Every day: the notification of the Top 24h. Setting it again replaces the previous one.
	 */
	public static void setDailyAlarm(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The first alarm is the next 10:00, then one alarm per day; RTC_WAKEUP wakes the device
		// for it.
		am.setRepeating(AlarmManager.RTC_WAKEUP, nextTime(0, AlarmManager.INTERVAL_DAY), AlarmManager.INTERVAL_DAY,
				getAlarmIntent(context, ALARM_DAILY, "24h"));
	}

	public static void removeDailyAlarm(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// cancel matches on the component and the request code, so this stops the alarm set by
		// setDailyAlarm.
		am.cancel(getAlarmIntent(context, ALARM_DAILY, "24h"));
	}

	/**
	 * Every week, on Monday: the notification of the week's top.
	 */
	public static void setWeeklyAlarm(Context context) {
		// Seven days in milliseconds, used both to step nextTime forward and as the repeat
		// interval.
		long week = 7 * AlarmManager.INTERVAL_DAY;
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.setRepeating(AlarmManager.RTC_WAKEUP, nextTime(Calendar.MONDAY, week), week,
				getAlarmIntent(context, ALARM_WEEKLY, "7d"));
	}
}
