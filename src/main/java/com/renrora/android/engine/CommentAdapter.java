/*
 * Builds one list row per comment, showing its body, age, author login and avatar, plus badges for
 * connected and premium authors and a pink background for admins. Rows are recycled through a
 * CommentViewHolder kept in the row's tag, so every visual property is reset on each bind. Tapping
 * a row opens the author's profile using the holder's user. The destroy button carries its Comment
 * in its tag so a click handler can find it. setInflater must be called before the first getView,
 * since new rows are inflated with mInflater.
 */
package com.renrora.android.engine;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renrora.api.Renrora;
import com.renrora.api.pojo.Comment;
import com.renrora.api.pojo.User;

import java.util.ArrayList;

/**
 * Custom adaptater for Comment. Used to have UserClickable to pay tribute to user and to have
 * comments styled in a nice way.
 */
class CommentAdapter extends ArrayAdapter<Comment> implements View.OnClickListener {

  /**
   * Stays null until setInflater is called; getView inflates every new row with it.
   */
  private LayoutInflater mInflater;
  private ArrayList<Comment> comments;
  private Renrora mRenrora;
  /**
   * When true, the destroy button shows on every row, not only on the current user's own comments.
   */
  private boolean isItemOwner = false;

  public ImageLoader imageLoader;

  /**
   * This constructor leaves imageLoader and mRenrora unset, but getView uses both whenever a comment
   * has a user.
   */
  public CommentAdapter(Context context, int textViewResourceId, ArrayList<Comment> comments) {
    super(context, textViewResourceId, comments);
    this.comments = comments;
  }

  public CommentAdapter(Context context, int textViewResourceId, ArrayList<Comment> comments, ImageLoader imageLoader, Renrora renrora,
      boolean isItemOwner) {
    super(context, textViewResourceId, comments);
    this.comments = comments;
    this.imageLoader = imageLoader;
    this.mRenrora = renrora;
    this.isItemOwner = isItemOwner;
  }

  public void setIsItemOwner(boolean bool) {
    isItemOwner = bool;
  }

  public void setInflater(LayoutInflater layoutInflater) {
    mInflater = layoutInflater;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    View commentRow = convertView;
    // Default avatar, loaded again on every bind; it also stands in when the author has no small
    // avatar URL.
    Drawable iconUser = getContext().getResources().getDrawable(R.drawable.default_avatar_64);
    Comment comment = comments.get(position);
    CommentViewHolder cvh;

    // A null convertView means no recycled row is available, so a new one is inflated and its
    // child views are looked up once and cached in the holder.
    if(commentRow == null) {
      commentRow = mInflater.inflate(R.layout.comment_row, null);
      commentRow.setClickable(true);
      commentRow.setOnClickListener(this);

      cvh = new CommentViewHolder();
      cvh.body = (TextView) commentRow.findViewById(R.id.commentBody);
      cvh.userLogin = (TextView) commentRow.findViewById(R.id.commentUserLogin);
      cvh.createdSince = (TextView) commentRow.findViewById(R.id.commentCreatedSince);
      cvh.userAvatar = (ImageView) commentRow.findViewById(R.id.commentUserAvatar);
      cvh.userConnected = (ImageView) commentRow.findViewById(R.id.ivCommentRowUserConnected);
      cvh.userPremium = (ImageView) commentRow.findViewById(R.id.ivCommentRowUserPremium);
      cvh.btnCommentsDestroy = (Button) commentRow.findViewById(R.id.btnCommentsDestroy);
      cvh.rlCommentRow = (RelativeLayout) commentRow.findViewById(R.id.rlCommentRow);
      // A blank User, so onClick has a non-null user to send even before a comment with an author
      // is bound to the row.
      cvh.user = new User();
      cvh.userAvatar.setImageDrawable(iconUser);

      commentRow.setTag(cvh);

    }
    else {
      cvh = (CommentViewHolder) commentRow.getTag();
    }

    if(comment != null) {
      // The Comment rides on the button's tag so a destroy click handler can tell which comment
      // the button belongs to.
      cvh.btnCommentsDestroy.setTag(comment);
      // Resets the avatar so a recycled row drops the previous author's picture before the new one
      // is set.
      cvh.userAvatar.setImageDrawable(iconUser);
      cvh.body.setText(comment.getBody());
      cvh.createdSince.setText(comment.getCreatedSince());

      User user = comment.getUser();
      if(user != null) {
        cvh.user = user;
        cvh.userLogin.setText(user.getLogin());

        String userAvatarUrl = user.getAvatarSmallUrl();
        // getAvatarSmallUrl must not return null here; an empty string selects the default avatar
        // instead.
        if(!userAvatarUrl.equals(""))
        {
          cvh.userAvatar.setTag(userAvatarUrl);
          imageLoader.DisplayImage(userAvatarUrl, cvh.userAvatar);
        }
        else {
          cvh.userAvatar.setImageDrawable(iconUser);
        }

        if(user.isConnected2RenroraAPI()) {
          cvh.userConnected.setVisibility(ImageView.VISIBLE);
        }
        else {
          cvh.userConnected.setVisibility(ImageView.GONE);
        }
        if(user.isPremium()) {
          cvh.userPremium.setVisibility(ImageView.VISIBLE);
          cvh.userAvatar.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.cadre_yellow_38));
        }
        else {
          cvh.userPremium.setVisibility(ImageView.INVISIBLE);
          cvh.userAvatar.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.cadre_38));
        }
        // Converts 9 dp to pixels for the current screen density, so the avatar frame keeps the
        // same physical width on any screen.
        int padding = ActivityHelper.getDp2Pixels(getContext(), 9);
        cvh.userAvatar.setPadding(padding, padding, padding, padding);

        // if current user is owner of comment or current item => Destroy Button is enabled
        if(!mRenrora.isOwner(user) && !isItemOwner) {
          cvh.btnCommentsDestroy.setVisibility(Button.GONE);
        }
        else {
          cvh.btnCommentsDestroy.setVisibility(Button.VISIBLE);
        }

        // Set admin comment pink
        if(user.isAdmin()) {
          Log.d("CommentAdapter", "is @Admin");
          cvh.rlCommentRow.setBackgroundColor(getContext().getResources().getColor(R.color.admin_color));
        }
        else {
          cvh.rlCommentRow.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.bg_row_small));
        }
      }
    }

    return commentRow;
  }

  @Override
  public void onClick(View v) {
    // The row's tag is the holder filled in getView, so the user sent is the one last bound to
    // this row; it is passed as a Parcelable extra named user.
    CommentViewHolder holder = (CommentViewHolder) v.getTag();
    Intent intent = new Intent(v.getContext(), UsersShowListActivity.class);
    // CLEAR_TOP brings an existing UsersShowListActivity in the task to the front and finishes the
    // activities above it, instead of stacking another copy.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    Bundle bundle = new Bundle();
    intent.putExtra("user", (Parcelable) holder.user);
    intent.putExtras(bundle);
    v.getContext().startActivity(intent);
  }
}
