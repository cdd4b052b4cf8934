package com.renrora.android.engine;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renrora.api.pojo.User;

/**
 * Caches the views of one comment row. user is the author the row shows, opened on a row click.
 */
class CommentViewHolder {
	TextView body;
	TextView userLogin;
	TextView createdSince;
	ImageView userAvatar;
	ImageView userConnected;
	ImageView userPremium;
	Button btnCommentsDestroy;
	RelativeLayout rlCommentRow;

	User user;
}
