/*
 * Binds Notice objects to list rows, filling each row's date and body text and choosing its icon
 * from the notice's action string. getView inflates a row once, caches its child views and the
 * notice's item id in a holder stored as the row's tag, and reuses that holder when the list
 * recycles the row. The adapter is also every row's click listener, reading the item id back from
 * the tag to open ItemsShowActivity. setInflater must be called before the first getView, because
 * mInflater is set nowhere else.
 */
package com.renrora.android.engine;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrora.api.Renrora;
import com.renrora.api.pojo.Notice;

import java.util.ArrayList;

public class NoticeAdapter extends ArrayAdapter<Notice> implements View.OnClickListener {
	private LayoutInflater mInflater;
	public ImageLoader imageLoader;
	private boolean blChatMode = false;
	private Renrora renrora;
	
	public NoticeAdapter(Context context, int textViewResourceId,
			ArrayList<Notice> notices) {
		super(context, textViewResourceId, notices);
	}
	
	/**
	 * With the three-argument constructor renrora stays null and getView skips the current-user
	 * lookup.
	 */
	public NoticeAdapter(Context context, int textViewResourceId,
			ArrayList<Notice> notices, Renrora renrora) {
		this(context, textViewResourceId, notices);
		this.renrora = renrora;
	}
	
	public void setInflater(LayoutInflater inflater) {
		this.mInflater = inflater;
	}
		
	public View getView(int position, View rowView, ViewGroup parent) {
		final NoticeViewHolder holder;
		
		if(rowView == null) {
			// Runs only for a fresh row; recycled rows skip inflation and lookups and take their
			// cached holder from the tag.
			rowView = mInflater.inflate(R.layout.notice_row, null);
			rowView.setClickable(true);
			// One listener serves all rows, so onClick tells rows apart only through the holder
			// tag set below.
			rowView.setOnClickListener(this);
			
			holder = new NoticeViewHolder();
			holder.tvCreatedAt = (TextView)rowView.findViewById(R.id.tvNoticeCreatedAt);
			holder.tvBody = (TextView)rowView.findViewById(R.id.tvNoticeBody);
			holder.ivIcone = (ImageView)rowView.findViewById(R.id.ivNoticeRowIcone);
			
			// Both the recycle branch and onClick cast this tag back to NoticeViewHolder.
			rowView.setTag(holder);
		}
		else {
			holder = (NoticeViewHolder)rowView.getTag();
		}
		
		final Notice notice = getItem(position);

		// With a null notice, a recycled row keeps the text, icon and itemId of the notice it showed
		// before.
		if (notice != null) {
			if (renrora != null) {
				renrora.getCurrentUser().getId();
				renrora.getCurrentUser().getLogin();
			}
			
			String body = notice.getBody();	
			holder.itemId = notice.getItemId();
							
			holder.tvCreatedAt.setText(notice.getCreatedSince());
			holder.tvBody.setText(body);
			
			// pick the row icon from the notice action
			if (notice.getAction().equals("comments_create")) {	
				holder.ivIcone.setImageDrawable(this.getContext().getResources().getDrawable(R.drawable.notice_comment_128));
			} else if (notice.getAction().equals("jadores_create")) {	
				holder.ivIcone.setImageDrawable(this.getContext().getResources().getDrawable(R.drawable.notice_jadore_128));
			} else if (notice.getAction().equals("comments_create_on_thread")) {	
				holder.ivIcone.setImageDrawable(this.getContext().getResources().getDrawable(R.drawable.notice_comment_thread_128));	
			} else if (notice.getAction().equals("follows_create")) {	
				holder.ivIcone.setImageDrawable(this.getContext().getResources().getDrawable(R.drawable.notice_follower_128));
			} else if (notice.getAction().equals("pings_create")) {	
				holder.ivIcone.setImageDrawable(this.getContext().getResources().getDrawable(R.drawable.notice_ping_128));
			} else if (notice.getAction().startsWith("votes_create")) {	
				holder.ivIcone.setImageDrawable(this.getContext().getResources().getDrawable(R.drawable.notice_vote_128));
			} else {
				holder.ivIcone.setImageDrawable(this.getContext().getResources().getDrawable(R.drawable.notice_item_128));
			}
		}

		return rowView;
	}
	
	class NoticeViewHolder {
		TextView tvCreatedAt;
		TextView tvBody;
		ImageView ivIcone;
		String itemId;
	}

	@Override
	public void onClick(View v) {
		System.out.println("ONCLIK !!!");
		final NoticeViewHolder holder = (NoticeViewHolder)v.getTag();
		String itemId = holder.itemId;
		
		// A null or empty item id makes the click do nothing.
		if (itemId!=null && itemId.length() > 0) { 
		    Intent i = new Intent(v.getContext(), ItemsShowActivity.class);
		    Bundle b = new Bundle(); 
		    
		    b.putString("item_id", holder.itemId);
		    i.putExtras(b);
		    
		    this.getContext().startActivity(i); 
		}
	}

}
