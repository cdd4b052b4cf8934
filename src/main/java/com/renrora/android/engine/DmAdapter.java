/*
 * Shows direct messages as list rows in two modes. In chat mode, each row shows the sender of a
 * message in one conversation. Otherwise the rows form an inbox: messages sent by the current user
 * show the recipient with a prefix, and tapping a row opens DmsActivity for the other user. Rows
 * are recycled through a DmViewHolder in the view tag, and setInflater must be called before
 * getView inflates anything.
 */
package com.renrora.android.engine;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrora.api.Renrora;
import com.renrora.api.pojo.Dm;
import com.renrora.api.pojo.User;

import java.util.ArrayList;

public class DmAdapter extends ArrayAdapter<Dm> implements View.OnClickListener {
  private LayoutInflater mInflater;
  private Renrora renrora;
  /**
   * Selects the display mode read by getView and onClick; it can change after construction through
   * setChatMode.
   */
  private boolean blChatMode = false;

  protected Drawable iconUser;

  public ImageLoader imageLoader;

  /**
   * Custom adaptater for DMs. Mainly to set blChatMode to change the way DMs are displayed.
   * 
   * @param context
   * @param resource
   * @param dms
   */
  public DmAdapter(Context context, int resource, ArrayList<Dm> dms) {
    super(context, resource, dms);
    // Fallback avatar for messages whose chosen avatar URL is empty.
    iconUser = context.getResources().getDrawable(R.drawable.icon_user);
  }

  public DmAdapter(Context context, int resource, ArrayList<Dm> dms, Renrora renrora, boolean blChatMode, ImageLoader imageLoader) {
    // Chains to the three-argument constructor first, so iconUser is set whichever constructor is
    // used.
    this(context, resource, dms);
    this.blChatMode = blChatMode;
    this.renrora = renrora;
    this.imageLoader = imageLoader;

  }

  public void setChatMode(boolean blChatMode) {
    this.blChatMode = blChatMode;
  }

  public void setInflater(LayoutInflater layoutInflater) {
    mInflater = layoutInflater;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View dmRow;

    if(convertView == null) {
      dmRow = mInflater.inflate(R.layout.dm_row, null);
      dmRow.setClickable(true);
      dmRow.setOnClickListener(this);

      DmViewHolder holder = new DmViewHolder();

      holder.tvUserLogin = (TextView) dmRow.findViewById(R.id.tvDmUserLogin);
      holder.tvCreatedAt = (TextView) dmRow.findViewById(R.id.tvDmCreatedAt);
      holder.tvBody = (TextView) dmRow.findViewById(R.id.tvDmBody);
      holder.ivAvatar = (ImageView) dmRow.findViewById(R.id.ivDmAvatar);
      holder.btnDestroy = (Button) dmRow.findViewById(R.id.btnDmDestroy);
      dmRow.setTag(holder);
    }
    else {
      dmRow = convertView;
    }

    // Read back from the tag for new and recycled rows alike, so both paths fill the same holder.
    DmViewHolder holder = (DmViewHolder) dmRow.getTag();

    // Populate the list item
    Dm dm = getItem(position);

    if(dm != null) {

      // With no current user, the row is returned without being filled in.
      User currentUser = renrora.getCurrentUser();
      if(currentUser != null) {
        String currUserId = currentUser.getId();
        String userId = dm.getUserId();
        String userLogin = dm.getUserLogin();
        String body = "";
        String userAvatarMediumUrl = dm.getUserAvatarMediumUrl();

        // If not in chat mode and the current user sent the DM, show the recipient
        if(!blChatMode && currUserId.equals(dm.getUserId())) {
          // Example: the current user, id 7, sent a DM to id 9. Outside chat mode the row then
          // shows user 9's login and avatar, the body gets the prefix, and holder.userId becomes
          // 9.
          userId = dm.getToUserId();
          userLogin = dm.getToUserLogin();
          body = "Moi: ";
          userAvatarMediumUrl = dm.getToUserAvatarSmallUrl();

        }

        // Hide destroy button outside chat mode
        if(!blChatMode) {
          holder.btnDestroy.setVisibility(View.GONE);
        }

        body += dm.getBody();

        // Set the Dm info
        holder.userId = userId;
        holder.tvUserLogin.setText(userLogin);
        holder.tvCreatedAt.setText("il y a " + dm.getCreatedSince());
        holder.tvBody.setText(body);

        // DmsActivity.onBtnDmDestroyClicked reads this tag back as the Dm to delete.
        holder.btnDestroy.setTag(dm);

        // The chosen avatar URL must not be null; an empty one falls back to iconUser.
        if(!userAvatarMediumUrl.equals("")) {
          holder.ivAvatar.setTag(userAvatarMediumUrl);
          imageLoader.DisplayImage(userAvatarMediumUrl, holder.ivAvatar);
        }
        else {
          holder.ivAvatar.setImageDrawable(iconUser);
        }
      }

    }

    dmRow.setLongClickable(true);

    return dmRow;
  }

  @Override
  public void onClick(View v) {
    System.out.println("ONCLIK !!!");

    // In chat mode a tap does nothing. Otherwise holder.userId, set in getView, is passed as the
    // user_id extra that DmsActivity.onStart reads to load that conversation.
    if(!blChatMode) {
      DmViewHolder holder = (DmViewHolder) v.getTag();
      Intent intent = new Intent(v.getContext(), DmsActivity.class);
      Bundle bundle = new Bundle();
      bundle.putString("user_id", holder.userId);
      intent.putExtras(bundle);
      v.getContext().startActivity(intent);
    }
  }

  class DmViewHolder {
    TextView tvUserLogin;
    TextView tvCreatedAt;
    Button btnDestroy;
    TextView tvBody;
    ImageView ivAvatar;
    String userId;
  }

}
