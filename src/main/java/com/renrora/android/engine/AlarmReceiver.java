package com.renrora.android.engine;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives the alarms set by ActivityHelper and posts a notification that opens RenroraTabActivity
 * on the alarm's Tops subtab: "24h" for the daily alarm, "7d" for the weekly one.
 */
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String subtab = intent.getStringExtra("subtab");
		if (subtab == null) {
			subtab = "24h";
		}
		Log.d("AlarmReceiverRenrora", "alarm subtab=" + subtab);

		boolean daily = subtab.equals("24h");
		String title = daily ? "Top 24h" : "Top de la semaine";
		String text = daily ? "Découvrez les meilleures contributions d'hier !"
				: "Découvrez les meilleures contributions de la semaine !";

		Intent i = new Intent(context, RenroraTabActivity.class);
		i.putExtra("subtab", subtab);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// One request code and notification id per subtab, so the daily and weekly ones don't
		// replace each other.
		int id = daily ? 24 : 7;
		PendingIntent pIntent = PendingIntent.getActivity(context, id, i, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification n = new Notification(R.drawable.icon, title, System.currentTimeMillis());
		n.flags = Notification.FLAG_AUTO_CANCEL;
		n.setLatestEventInfo(context, context.getString(R.string.app_name) + " : " + title, text, pIntent);
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(id, n);
	}
}
