/*
 * Groups references to the widgets of one item row, together with that row's position; it holds
 * only fields and has no behaviour of its own.
 */
package com.renrora.android.engine;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

class ViewHolder {
	int position;

	LinearLayout llItemRow;
	Button btnVotesCreate;

	TextView createdSince;
	TextView userLoginLeft;
	ImageView userAvatar;
	TextView title;
	ImageView imageMedium;
	TextView teaser;
	TextView commentsCount;
	ImageView image;

	ImageView userPremium;
	ImageView userConnected;

}
