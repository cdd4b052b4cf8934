/*
 * Binds each Item of a list to a recycled news row, keeping the row's child views in a ViewHolder
 * stored as the row's tag so later binds skip the lookups. getView fills text, badges, colors and
 * images, and sends image URLs to the ImageLoader. setInflater must be called before the first row
 * is built, and only the five-argument constructor supplies the loader. A tap on a row reads the
 * holder back from the tag and opens ItemsShowActivity for a result. Quote items show the poster's
 * avatar in the main image slot, with the login text in place of the side avatar.
 */
package com.renrora.android.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrora.api.Renrora;
import com.renrora.api.pojo.Item;
import com.renrora.api.pojo.User;

import java.util.ArrayList;

/**
 * 
 * @extends ArrayAdapter<Item>
 *
 * Adatpeur qui créé/populate la liste de news
 * 
 */
class ItemAdapter extends ArrayAdapter<Item> implements View.OnClickListener {
    /**
     * Same list that is handed to the superclass, so getView's items.get(position) and the
     * adapter's count read from one collection.
     */
    private ArrayList<Item> items;
    private LayoutInflater mInflater;
    public ImageLoader imageLoader;
    /**
     * Placeholder loaded once; it is put back into both image views at the start of every bind, so
     * a recycled row never keeps the previous row's picture, and it stays when a URL is empty.
     */
    protected Drawable iconUser;
    private Renrora renrora;
    /**
     * When true, the time label shows the updated-since text instead of the created-since text;
     * false by default.
     */
    boolean useUpdatedAt = false;


    public ItemAdapter(Context context, int layoutResourceId,
            ArrayList<Item> items) {
        super(context, layoutResourceId, items);
        this.items = items;
        this.iconUser = context.getResources().getDrawable(
                R.drawable.default_avatar_128);
    }

    /**
     * getView calls imageLoader.DisplayImage whenever a row has a non-empty image or avatar URL,
     * so such rows need the loader passed here; the three-argument constructor leaves it null.
     */
    public ItemAdapter(Context context, int layoutResourceId,
            ArrayList<Item> items, ImageLoader imageLoader, Renrora renrora) {
        this(context, layoutResourceId, items);
        this.imageLoader = imageLoader;
        this.renrora = renrora;
    }

    public void setUseUpdatedAt(boolean b) {
        this.useUpdatedAt = b;
    }


    /**
     * The clicked view is a row built in getView whose tag is its ViewHolder, so holder.position
     * is the position last bound to it. The view's context must be an Activity for the cast, and
     * request code 100 brings the result back to that Activity's onActivityResult.
     */
    @Override
    public void onClick(View v) {
        
        ViewHolder holder = (ViewHolder) v.getTag();
        
        Intent intent = new Intent(v.getContext(),
                ItemsShowActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("context_class_name", getContext().getClass()
                .toString());
        bundle.putInt("item_position", holder.position);
        intent.putExtras(bundle);
        ((Activity) v.getContext()).startActivityForResult(intent, 100);
    }

    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        System.out.println("CREATE CONTEXT MENU !!!!!!!!!!!!!!!!!");
        menu.setHeaderTitle("Context Menu");
        menu.add(0, v.getId(), 0, "Action 1");
        menu.add(0, v.getId(), 0, "Action 2");
    }

    /**
     * mInflater is only assigned here and is needed whenever getView has no convertView to reuse.
     */
    public void setInflater(LayoutInflater inflater) {
        this.mInflater = inflater;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;
        Item item = items.get(position);
        boolean quote = item.isQuote();
        
        // No view to recycle: a new row is inflated, wired to this adapter's click handler and
        // given a fresh holder; otherwise the holder comes back from the tag.
        if (v == null) {
            
            v = mInflater.inflate(R.layout.item_row, null);
            v.setClickable(true);
            v.setOnClickListener(this);
            holder = new ViewHolder();
            holder.title = (TextView) v.findViewById(R.id.itemTitle);
            holder.teaser = (TextView) v.findViewById(R.id.itemTeaser);
            holder.commentsCount = (TextView) v
                    .findViewById(R.id.itemCommentsCount);
            holder.createdSince = (TextView) v
                    .findViewById(R.id.itemCreatedSince);
            holder.userLoginLeft = (TextView) v.findViewById(R.id.userLoginLeft);
            holder.image = (ImageView) v.findViewById(R.id.itemImage);
            holder.imageMedium = (ImageView) v.findViewById(R.id.itemImageMedium);
            holder.userAvatar = (ImageView) v.findViewById(R.id.itemUserAvatar);
            holder.userConnected = (ImageView) v
                    .findViewById(R.id.itemUserConnected);
            holder.userPremium = (ImageView) v.findViewById(R.id.itemUserPremium);

            holder.btnVotesCreate = (Button) v.findViewById(R.id.btnVotesCreate);
            holder.llItemRow = (LinearLayout) v.findViewById(R.id.llItemRow);

            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        holder.image.setImageDrawable(iconUser);
        holder.userAvatar.setImageDrawable(iconUser);

        if (item != null) {

            if (quote) {
                holder.userAvatar.setVisibility(View.GONE);
                holder.userLoginLeft.setVisibility(View.VISIBLE);
            } else {
                holder.userAvatar.setVisibility(View.VISIBLE);
                holder.userLoginLeft.setVisibility(View.GONE);
            }
            // Set on every bind, recycled rows included, so a click opens the item now shown
            // rather than the one the row was first built for.
            holder.position = position;
            String title = item.getTitle();
            // An empty title is shown as a fixed placeholder label; getTitle must not return null,
            // since equals is called on it.
            if (title.equals("")) {
                title = "Sans titre";
            }
            holder.title.setText(title);
            holder.teaser.setText(item.getTeaser());
            holder.commentsCount.setText(item.getCommentsCount());
            if (useUpdatedAt) {
                holder.createdSince.setText(item.getUpdatedSince());
            }else holder.createdSince.setText(item.getCreatedSince());

            User user = item.getUser();
            if (user != null) {

                holder.userLoginLeft.setText(user.getLogin());

                // The connected badge shows only for a quote whose user is connected to the API.
                if (user.isConnected2RenroraAPI()) {
                    if (quote) {
                        holder.userConnected.setVisibility(View.VISIBLE);
                    } else {
                        holder.userConnected.setVisibility(View.GONE);
                    }
                } else {
                    holder.userConnected.setVisibility(View.GONE);
                }
                // Premium users get the badge and the yellow frame behind the main image; others
                // get the plain frame and an INVISIBLE badge, which still keeps its space in the
                // layout.
                if (user.isPremium()) {
                    holder.userPremium.setVisibility(View.VISIBLE);
                    holder.image.setBackgroundDrawable(getContext()
                            .getResources().getDrawable(
                                    R.drawable.cadre_yellow_38));

                } else {
                    holder.userPremium.setVisibility(View.INVISIBLE);
                    holder.image.setBackgroundDrawable(getContext()
                            .getResources().getDrawable(R.drawable.cadre_38));
                }
                int dpValue = ActivityHelper.getDp2Pixels(getContext(), 10); // margin in dips
                holder.image.setPadding(dpValue, dpValue, dpValue, dpValue);


                // Both branches set the row background and button color, so a recycled row that
                // once held an admin post loses its colors.
                if (user.isAdmin()) {
                    holder.llItemRow.setBackgroundColor(getContext()
                            .getResources().getColor(R.color.jadore));
                    holder.btnVotesCreate.setTextColor(getContext()
                            .getResources().getColor(R.color.jadoreBtn));
                } else {
                    holder.btnVotesCreate.setTextColor(getContext()
                            .getResources().getColor(R.color.c1));
                    holder.llItemRow.setBackgroundResource(R.drawable.item_row_background);
                }
            }

            // user is read here outside the null check above, so every bound item must carry a
            // user whose medium avatar URL is not null.
            String userAvatarUrl = user.getAvatarMediumUrl();
       
                // Main image source: a quote shows the user's medium avatar, any other item its
                // own image; an empty URL keeps the placeholder.
                if(quote){
                     
                    String urlQuote = user.getAvatarMediumUrl();
                    if (!urlQuote.equals("")) {
                        // Download and put the avatar image
                        holder.image.setTag(urlQuote);
                        imageLoader.DisplayImage(urlQuote, holder.image);
                    }
                    else {
                        holder.image.setImageDrawable(iconUser);
                    }                   
                } else {
                    String urlImage = item.getImageUrl();
                    if (!urlImage.equals("")) {
                        // Download and put the item image
                        
                        holder.image.setTag(urlImage);
                        imageLoader.DisplayImage(urlImage, holder.image);
                    } else {
                        holder.image.setImageDrawable(iconUser);
                    }
                }
            
                

            // The side avatar is fetched only for non-quote items with a URL; otherwise it keeps
            // the placeholder set at the start of the bind.
            if (!userAvatarUrl.equals("") ) {

                if(quote == false){

                    holder.userAvatar.setTag(userAvatarUrl);
                    imageLoader.DisplayImage(userAvatarUrl,holder.userAvatar);
                } 
                    
            }
            
            // The button carries its Item as tag, so a vote handler can tell which item it belongs
            // to.
            holder.btnVotesCreate.setTag(item);
            holder.btnVotesCreate.setText(item.getVoteForCount());
        }
        v.setLongClickable(true);
        return v;
    }


}
