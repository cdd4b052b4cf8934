/*
 * Fills the user bar at the top of a RenroraActivity screen with one user's avatar, status icons,
 * name, details, counters and follow button. The constructors find every view in the activity at
 * once. display then writes the current user into them, so the user must be set through a
 * constructor or setUser before display is called. The postExecute callbacks restyle the follow
 * button after follow or unfollow requests finish.
 */
package com.renrora.android.engine;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrora.api.ApiHelpers;
import com.renrora.api.pojo.User;

public class UserbarPartial
{

    public RenroraActivity activity;
    public Button       btnUserFollow;
    public Button       btnUserDmsNew;
    public Button       btnUserOptions;
    public ImageView    ivAvatar;
    public ImageView    ivPremium;
    public ImageView    ivConnected;
    public ImageView    ivGenderOS;
    public TextView     tvName;
    public TextView     tvName2;
    public TextView     tvDetails;
    public TextView     tvItemsValue;
    public TextView     tvFollowersValue;
    public LinearLayout llUserbarLayout;
    public User         user;
    public TextView     tvScoreValue;

    public UserbarPartial(RenroraActivity activity, User user) {
        this(activity);
        this.user = user;
    }

    public UserbarPartial(RenroraActivity activity) {
        this.activity = activity;
        uiMapping();
    }

    public void uiMapping()
    {
        // All views come from the host activity's layout, so that layout must contain the user bar
        // ids; a missing id leaves its field null.
        llUserbarLayout = (LinearLayout) activity.findViewById(R.id.llUserbarLayout);
        ivGenderOS = (ImageView) activity.findViewById(R.id.ivGenderOS);
        ivConnected = (ImageView) activity.findViewById(R.id.ivConnected);
        ivPremium = (ImageView) activity.findViewById(R.id.ivPremium);
        ivAvatar = (ImageView) activity.findViewById(R.id.userbarImage);
        tvName = (TextView) activity.findViewById(R.id.userbarName);
        tvName2 = (TextView) activity.findViewById(R.id.userbarName2);
        tvDetails = (TextView) activity.findViewById(R.id.userbarDetails);
        tvItemsValue = (TextView) activity.findViewById(R.id.tvItemsValue);
        tvFollowersValue = (TextView) activity.findViewById(R.id.tvFollowersValue);
        tvScoreValue = (TextView) activity.findViewById(R.id.tvScoreValue);
        btnUserFollow = (Button) activity.findViewById(R.id.btnUserFollow);
        btnUserDmsNew = (Button) activity.findViewById(R.id.btnUserDmsNew);
        btnUserOptions = (Button) activity.findViewById(R.id.btnUserOptions);
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void display()
    {
        // The gender icon is chosen from the user by ActivityHelper.
        ivGenderOS.setImageResource(ActivityHelper.getGenderResource(user));

        Log.d("", "user.getConnectedAt() " + user.getConnectedAt());
        Log.d("", "user.getMinutesSince() " + ApiHelpers.getMinutesSince(user.getConnectedAt()));
        // Premium users get a visible badge and a yellow frame; others get the plain frame, with
        // the badge kept INVISIBLE so its space stays reserved.
        if (user.isPremium())
        {
            ivPremium.setVisibility(ImageView.VISIBLE);
            ivAvatar
                .setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.cadre_yellow_38));
        } else
        {
            ivPremium.setVisibility(ImageView.INVISIBLE);
            ivAvatar.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.cadre_38));
        }
        // The 9 dp padding is converted to pixels for this screen's density and keeps the avatar
        // inside its frame drawable.
        int dp = ActivityHelper.getDp2Pixels(activity, 9);
        ivAvatar.setPadding(dp, dp, dp, dp);

        if (user.isConnected2RenroraAPI())
        {
            Log.d("", "user connected ! ");
            ivConnected.setVisibility(ImageView.VISIBLE);
        } else
        {
            Log.d("", "user NOT connected :(  ");
            ivConnected.setVisibility(ImageView.GONE);
        }
        String url = user.getAvatarMediumUrl();
        ivAvatar.setTag(url);
        // An empty URL loads nothing, so the avatar keeps whatever image the layout or an earlier
        // display gave it.
        if (!url.equals(""))
        {
            activity.getImageLoader().DisplayImage(url, ivAvatar);
        }

        String userName = "@" + user.getLogin();
        tvName.setText(userName);

        // Age 25 with location "Paris" gives "25 ans - Paris"; age 12 with "Lyon" gives just
        // "Lyon".
        String ageAndLocation = "";
        if (user.getAge() >= 13)
        {
            ageAndLocation += String.valueOf(user.getAge()) + " ans";
        }
        if (!user.getLocation().equals(""))
        {
            ageAndLocation += (ageAndLocation.length() > 0) ? " - " : "";
            ageAndLocation += user.getLocation();
        }
        tvName2.setText(ageAndLocation);

        tvDetails.setText(user.getBio());
        tvItemsValue.setText(user.getItemsCount());
        tvFollowersValue.setText(user.getFollowersCount());
        tvScoreValue.setText(user.getScore());

        // The follow button is optional in a layout, hence the null check; display only switches
        // it to the followed style and never back, since postExecuteFollowsDestroy does that.
        if (activity.renrora.isSessionValid() && btnUserFollow != null)
        {
            if(activity.renrora.getCurrentUser().isFollowing(user.getId()))

            {
                btnUserFollow.setBackgroundDrawable(activity.getResources().getDrawable(
                    R.drawable.btn_green_44));
                btnUserFollow.setTextColor(activity.getResources().getColor(R.color.white));
                btnUserFollow.setShadowLayer(1, 0, 1, activity.getResources().getColor(R.color.black));
                btnUserFollow.setText("Abonné");
            }
        }
    }

    /**
     * After a follow request succeeds, the button takes the green "Abonné" style; a failed request
     * leaves it as it was.
     */
    public void postExecuteFollowsCreate(boolean result)
    {
        if (result)
        {
            btnUserFollow.setBackgroundDrawable(activity.getResources().getDrawable(
                R.drawable.btn_green_44));
            btnUserFollow.setTextColor(activity.getResources().getColor(R.color.white));
            btnUserFollow.setShadowLayer(1, 0, 1, activity.getResources().getColor(R.color.black));
            btnUserFollow.setText("Abonné");

        }
    }

    public void postExecuteUsersBlockCreate(boolean result)
    {
    }

    /**
     * After an unfollow succeeds, the button returns to the neutral "S'abonner" style used for
     * users not followed.
     */
    public void postExecuteFollowsDestroy(boolean result)
    {
        if (result)
        {
            btnUserFollow.setBackgroundDrawable(activity.getResources().getDrawable(
                R.drawable.btn_titlebar_submenu));
            btnUserFollow.setTextColor(activity.getResources().getColor(R.color.black));
            btnUserFollow.setShadowLayer(0, 0, 0, activity.getResources().getColor(R.color.white));
            btnUserFollow.setText("S'abonner");
        }
    }

    public void postExecuteUsersBlockDestroy(boolean result)
    {
    }

    public void setBackground(Drawable drawable)
    {
        llUserbarLayout.setBackgroundDrawable(drawable);
    }
}
