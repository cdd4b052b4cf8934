/*
 * Re-arms the app's alarms once the device finishes booting. The weekly alarm is always set. The
 * daily alarm is set only when the follow_top_24h flag in the settings preferences is true, and
 * that flag defaults to false when absent.
 */
package com.renrora.android.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Broadcast receiver for BOOT_COMPLETED intent. Used to set All Alarms
 * needed by application.
 */
public class BootCompletReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {

    System.out.println("2012 BOOT COMPLETED !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

    Log.d("BootCompletReceiverRenrora", "setWeeklyAlarm");
    ActivityHelper.setWeeklyAlarm(context);

    boolean follow_top_24h = ActivityHelper.getBooleanPreference(context, "settings", "follow_top_24h", false);
    if(follow_top_24h) {
      Log.d("BootCompletReceiverRenrora", "follow_top_24h=true setting alarm...");
      ActivityHelper.setDailyAlarm(context);
    }

  }
}
