// Stand-in for the AdMob SDK's banner view: the ad service is not rebuilt, it shows a solid banner that reads "AdMob".
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

	public AdView(Activity activity, String adUnitId) {
		super(activity);
		setText("AdMob");
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setBackgroundColor(0xFF1565C0);
		setMinHeight((int) (50 * activity.getResources().getDisplayMetrics().density));
	}
}
