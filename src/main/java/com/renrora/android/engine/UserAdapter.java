/*
 * Shows each User in a list as a row with avatar, login, age and location, bio and status icons,
 * and opens a user screen when a row is tapped. getView inflates a row once and keeps its child
 * views in a UserViewHolder stored as the row's tag. Recycled rows reuse that holder, so each call
 * resets every field it may have changed before. onClick reads the holder back from the tapped row
 * and passes its User to UsersShowListActivity. setInflater must be called before the first row is
 * built, and getView also relies on renrora and imageLoader.
 */
package com.renrora.android.engine;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.renrora.api.Renrora;
import com.renrora.api.pojo.User;

import java.util.ArrayList;

/**
 * The adapter is also the click listener for every row it inflates, so one onClick serves all rows
 * and finds the user through the row's tag.
 */
public class UserAdapter extends ArrayAdapter<User> implements View.OnClickListener
{
    /**
     * Set only through setInflater, never by a constructor.
     */
    private LayoutInflater          mInflater;
    /**
     * When true, rows may show a follow toggle; when false, they show the connected-since text.
     */
    private boolean displayBtnFollow;
    private Renrora   renrora;
    public ImageLoader               imageLoader;
    public static String             TAG = "UserAdapter";
    
    public void setInflater(LayoutInflater inflater) {
        mInflater = inflater;
    }
    
    public UserAdapter(Context context, int textViewResourceId, ArrayList<User> users) {
        super(context, textViewResourceId, users);
    }
    
    /**
     * getView uses renrora and imageLoader for every non-null user, so rows built with the
     * three-argument constructor need these set some other way.
     */
    public UserAdapter(Context context, int textViewResourceId, ArrayList<User> users, Renrora renrora,
                ImageLoader imageLoader, boolean displayBtnFollow){
        this(context, textViewResourceId, users);
        this.displayBtnFollow = displayBtnFollow;
        this.renrora = renrora;
        this.imageLoader = imageLoader;
    }
    
    class UserViewHolder {
        ImageView        ivAvatar;
        ImageView        ivPremium;
        ImageView        ivConnected;
        TextView         tvLogin;
        TextView         tvDetails;
        TextView         tvInfos;
        TextView         tvConnectedSince;
        ToggleButton     tbtn;
        User             user;
        String           userId;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Loaded on every call because rows with an empty avatar URL fall back to it further down.
        Drawable iconUser = getContext().getResources().getDrawable(R.drawable.default_avatar_64);
        UserViewHolder holder;
        // A null convertView means no recycled row is available, so a new one is inflated and its
        // child views are looked up once.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.user_row, null);
            convertView.setClickable(true);
            convertView.setOnClickListener(this);

            holder = new UserViewHolder();
            holder.ivAvatar = (ImageView) convertView.findViewById(R.id.ivUserRowAvatar);
            holder.ivConnected = (ImageView) convertView.findViewById(R.id.ivUserRowConnected);
            holder.ivPremium = (ImageView) convertView.findViewById(R.id.ivUserRowPremium);
            holder.tvLogin = (TextView) convertView.findViewById(R.id.tvUserRowLogin);
            holder.tvDetails = (TextView) convertView.findViewById(R.id.tvUserRowDetails);
            holder.tvInfos = (TextView) convertView.findViewById(R.id.tvUserRowInfos);
            holder.tvConnectedSince = (TextView) convertView.findViewById(R.id.tvUserRowConnectedSince);
            holder.tbtn = (ToggleButton) convertView.findViewById(R.id.tbtnUserRow);
            // Placeholder so the holder never carries a null user before the first bind; it is
            // replaced by the real item below.
            holder.user = new User();

            convertView.setTag(holder);
        } else {
            holder = (UserViewHolder) convertView.getTag();
        }

        User user = getItem(position);
        if (user != null) {
            // The toggle's tag is the row position, boxed, so code that reads the toggle can tell
            // which item it belongs to.
            holder.tbtn.setTag(new Integer(position));
    
            String login = "@" + user.getLogin();
            holder.tvLogin.setText(login);
    
            // Builds "age ans - location": age 25 with "Paris" gives "25 ans - Paris", age 12 with
            // "Lyon" gives "Lyon", and age 12 with an empty location gives "".
            String userDetails = "";
            if (user.getAge() >= 13) {
                userDetails += user.getAge() + " ans";
            }
            if (!user.getLocation().equals("")) {
                // The age text is at least "13 ans", so any non-empty prefix passes this check and
                // gets the separator.
                if (userDetails.length() > 1) {
                    userDetails += " - ";
                }
                userDetails += user.getLocation();
            }
            holder.tvDetails.setText(userDetails);
            holder.tvInfos.setText(user.getBio());

            String userAvatar = user.getAvatarMediumUrl();

            
            holder.user = user;
            holder.userId = user.getId();
            // The toggle is cleared and hidden first because a recycled row may still show the
            // previous user's state.
            holder.tbtn.setChecked(false);
            holder.tbtn.setVisibility(View.GONE);
            if (!displayBtnFollow) {
                holder.tvConnectedSince.setVisibility(View.VISIBLE);
                holder.tvConnectedSince.setText(user.getSince(user.getConnectedAt()));
            }
            // The toggle appears only with a valid session and displayBtnFollow set; it gets the
            // neutral style first, then the green style if the current user already follows this
            // one, so a recycled green button never stays green.
            if (renrora.isSessionValid() && displayBtnFollow) {
                holder.tbtn.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.btn_titlebar_submenu));
                holder.tbtn.setTextColor(getContext().getResources().getColor(R.color.black));
                holder.tbtn.setShadowLayer(0, 0, 0, getContext().getResources().getColor(R.color.white));
                holder.tbtn.setVisibility(ToggleButton.VISIBLE);
                if (renrora.isSessionValid()) {
                    boolean following = renrora.getCurrentUser().isFollowing(user.getId());
                    holder.tbtn.setChecked(following);
                    if (following) {
                        holder.tbtn.setBackgroundDrawable(getContext().getResources().getDrawable(
                            R.drawable.btn_green_44));
                        holder.tbtn.setTextColor(getContext().getResources().getColor(R.color.white));
                        holder.tbtn.setShadowLayer(1, 0, 1, getContext().getResources().getColor(R.color.black));
                    }
                } 
            }
            if (!userAvatar.equals("")) {
                holder.ivAvatar.setTag(userAvatar);
                imageLoader.DisplayImage(userAvatar, holder.ivAvatar);
            } else {
                holder.ivAvatar.setImageDrawable(iconUser);
            }
            
            // Premium users get a visible badge and a yellow frame; others get the plain frame,
            // with the badge kept INVISIBLE so the layout keeps its space.
            if (user.isPremium()) {
                holder.ivPremium.setVisibility(ImageView.VISIBLE);
                holder.ivAvatar.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.cadre_yellow_38));
            } else {
                holder.ivPremium.setVisibility(ImageView.INVISIBLE);
                holder.ivAvatar.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.cadre_38));
            }
            // The 9 dp padding is converted to pixels for this screen's density and keeps the
            // avatar inside its frame drawable.
            int dp = ActivityHelper.getDp2Pixels(getContext(), 9);
            holder.ivAvatar.setPadding(dp, dp, dp, dp);
            if (user.isConnected2RenroraAPI()) {
                holder.ivConnected.setVisibility(ImageView.VISIBLE);
            } else {
                holder.ivConnected.setVisibility(ImageView.GONE);
            }
        }
        return convertView;
    }
    
    @Override
    public void onClick(View v) {
        System.out.println("ONCLIK !!!");
        // The tag is the UserViewHolder set when the row was inflated, since only those row views
        // get this listener.
        final UserViewHolder holder = (UserViewHolder) v.getTag();
        User user = holder.user;

        if (user != null) {
            String id = user.getId();
            // Nothing opens for a user without an id, such as the empty placeholder the holder
            // starts with.
            if (id != null) {

                Intent intent = new Intent(v.getContext(), UsersShowListActivity.class);
                Bundle bundle = new Bundle();
                intent.putExtra("user", (Parcelable) holder.user);
                intent.putExtras(bundle);
                v.getContext().startActivity(intent);
            }
        }
    }
}
