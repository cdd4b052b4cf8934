/*
 * Hosts up to five scrolling lists (items, direct messages, notices, mentions and users) and turns
 * server responses into rows in them. onCreate wires only the lists whose layout id field is
 * non-null by then, creating each adapter over one of the ArrayList fields. The postExecute
 * callbacks append fetched records to those same lists and then notify the adapter. The item list
 * pages through results with currentPageItems, which drives both the request parameters and which
 * loading indicator is shown. Context menus on the item and message lists record which list opened
 * them in isMenuDm, and the selection handler reads that flag to pick a dispatch branch.
 */
package com.renrora.android.engine;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renrora.api.RenroraResponse;
import com.renrora.api.pojo.Dm;
import com.renrora.api.pojo.Item;
import com.renrora.api.pojo.Notice;
import com.renrora.api.pojo.User;

import java.util.ArrayList;

/**
 * Subclasses choose which lists exist by giving the mInt*List fields a view id before onCreate
 * reaches its checks.
 */
public class RenroraListActivity extends RenroraActivity{
	
	public final static String TAG = "RenroraListActivity";
	
	/**
	 * One-based page of items; 1 means the first load and 2 or more means a load-more request.
	 */
	protected int currentPageItems = 1;
	protected int currentPageDms = 1;
	/**
	 * Read only once, when dmAdapter is built, so changing it later does not reach an existing
	 * adapter.
	 */
	protected boolean blChatMode = false;
	
	/**
	 * Set by onCreateContextMenu and read by onContextItemSelected, so the menu a selection came
	 * from is known only through this order of calls.
	 */
	protected boolean isMenuDm = false;
	
	protected View vLoadMoreItems, vLoadMoreUsers, vSubTabLive, vSubTabTops, vRenroraStars, vMessageBar;
	protected Button btnLoadMoreItems;
	/**
	 * The vote button whose text score is adjusted once a vote succeeds.
	 */
	protected Button clickedButton;
	protected RelativeLayout rlLoading;
	protected ProgressBar pbLoadMoreItems, pbLoadMoreUsers;
	protected TextView tvMessageBar;
	
	protected ListView itemsListView, dmsListView, lvNotices, lvMentions, lvUsers;
	protected Button btnLoadMoreUsers;
	
	protected DmAdapter dmAdapter;
	protected ItemAdapter itemAdapter;
	protected NoticeAdapter noticeAdapter, mentionAdapter;
	protected UserAdapter userAdapter;

	/**
	 * A null id leaves that list, its adapter and its header or footer views uncreated.
	 */
	protected Integer mIntItemsList, mIntDmsList, mIntNoticesList, mIntMentionsList, mIntUsersList;
	
	/**
	 * These lists are handed to the adapters in onCreate and are only appended to by the index
	 * callbacks; refresh is the only place the items list is emptied.
	 */
	protected ArrayList<Item> items = new ArrayList<Item>();
	protected ArrayList<Dm> dms = new ArrayList<Dm>();
	protected ArrayList<Notice> notices = new ArrayList<Notice>(), mentions = new ArrayList<Notice>();
	protected ArrayList<User> users = new ArrayList<User>();
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout may lack a full-screen loading overlay, so every later use of rlLoading is
        // null-checked.
        rlLoading = (RelativeLayout)findViewById(R.id.rlLoading);
        
        if(rlLoading != null){
        	rlLoading.setVisibility(View.GONE);
        }
        
        // The message bar is inflated even when no list uses it, so that both the items branch and
        // the users branch can find tvMessageBar.
        vMessageBar = View.inflate(this, R.layout.message_bar, null);
        
        if(mIntItemsList != null){
        	// Items tab
            itemsListView = (ListView)findViewById(mIntItemsList);
            
            vLoadMoreItems = View.inflate(this, R.layout.loadmore, null);
            vRenroraStars = View.inflate(this, R.layout.waluustars, null);
            
            btnLoadMoreItems = (Button)vLoadMoreItems.findViewById(R.id.btn_loadmore);
            pbLoadMoreItems = (ProgressBar)vLoadMoreItems.findViewById(R.id.pb_loading_more);

            tvMessageBar = (TextView)vMessageBar.findViewById(R.id.tvMessageBar);
            
            // Header and footer are added before setAdapter, so the message bar becomes row 0 and
            // the load-more view becomes the last row.
            itemsListView.addHeaderView(vMessageBar);
                        
            itemsListView.addFooterView(vLoadMoreItems);
            
    		// Passing the items list and the shared image loader lets the adapter draw whatever
    		// postExecuteItemsIndex later appends.
    		itemAdapter = new ItemAdapter(RenroraListActivity.this, R.layout.item_row, items, RenroraTabActivity.imageLoader, renrora);
    		itemAdapter.setInflater((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE));
    		itemsListView.setAdapter(itemAdapter);
        }
        
        if(mIntDmsList != null){
        	dmsListView = (ListView)findViewById(mIntDmsList);
            
            dmAdapter = new DmAdapter(RenroraListActivity.this, R.layout.dm_row, dms, renrora, blChatMode, RenroraTabActivity.imageLoader);
            dmAdapter.setInflater((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE));
	        
            dmsListView.setAdapter(dmAdapter);
        }
        
        if(mIntNoticesList != null){
        	lvNotices = (ListView)findViewById(mIntNoticesList);
            
	        noticeAdapter = new NoticeAdapter(RenroraListActivity.this, R.layout.notice_row, notices, renrora);
			noticeAdapter.setInflater((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE));
	        lvNotices.setAdapter(noticeAdapter);
        }
        
        if(mIntMentionsList != null){
        	lvMentions = (ListView)findViewById(mIntMentionsList);
            
	        mentionAdapter = new NoticeAdapter(RenroraListActivity.this, R.layout.notice_row, mentions, renrora);
			mentionAdapter.setInflater((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE));
	        lvMentions.setAdapter(mentionAdapter);
        }
        
        if(mIntUsersList != null){
        	lvUsers = (ListView)findViewById(mIntUsersList);
	        
            tvMessageBar = (TextView)vMessageBar.findViewById(R.id.tvMessageBar);
            // In the users list the message bar stays hidden, while the items list shows it.
            vMessageBar.setVisibility(View.GONE);
            lvUsers.addHeaderView(vMessageBar);
            
            vLoadMoreUsers = View.inflate(this, R.layout.loadmore, null);
            lvUsers.addFooterView(vLoadMoreUsers);
            
            btnLoadMoreUsers = (Button)vLoadMoreUsers.findViewById(R.id.btn_loadmore);
            pbLoadMoreUsers = (ProgressBar)vLoadMoreUsers.findViewById(R.id.pb_loading_more);
            
	        userAdapter = new UserAdapter(RenroraListActivity.this, R.layout.user_row, users, renrora, RenroraTabActivity.imageLoader, false);
			userAdapter.setInflater((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE));
	        lvUsers.setAdapter(userAdapter);
        }
    }
    
	@Override
	public void onResume() {
		super.onResume();
		
		// Row views are refreshed on every resume so they reflect any change made to items while
		// the activity was paused.
		if(itemAdapter != null){
			itemAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override 
	public void onDestroy() {
	    super.onDestroy();
	}
    
    @Override
    public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo ){
    	super.onCreateContextMenu(menu,v,menuInfo);
		MenuInflater inflater = getMenuInflater();
		// The cast holds because menus are only registered on ListViews, in the postExecute
		// callbacks.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		
		inflater.inflate(R.menu.item_context_menu, menu);

		// Which list opened the menu decides whose user id personalises it: the other party of a
		// message or the author of an item.
		if(v == dmsListView){
			isMenuDm = true;
			
			Dm dm = dmAdapter.getItem(info.position);
			// The other user id is worked out from the current user's id, so a logged-in user is
			// needed here.
			ActivityHelper.personalizeMenu(menu, renrora, dm.getOtherUserId(renrora.getCurrentUser().getId()), 1);
		}else if(v == itemsListView){
			isMenuDm = false;
			
			// Position 0 is the message bar header and the last row the load-more footer; neither has
			// a ViewHolder, so they get the menu without personalisation.
			if(info.position != 0 && info.targetView != vLoadMoreItems){
				ViewHolder vh = (ViewHolder)info.targetView.getTag();
				Button btn = vh.btnVotesCreate;
				Item item = (Item)btn.getTag();
				
				ActivityHelper.personalizeMenu(menu, renrora, item.getUser().getId(), 0);
			}
		}
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem menuItem){
    	boolean res;
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
    	int id = menuItem.getItemId();
    	Log.d(TAG, "onContextItemSelected");

    	// If the flag is stale from an earlier menu, the selection is dispatched against the wrong
    	// list.
    	if(isMenuDm){
    		Log.d(TAG, "MENU DM !");
          	Dm selectedDm = dmAdapter.getItem(info.position);
          	if(selectedDm != null){
            	// When checkSession fails the selection still counts as handled, so no menu action
            	// runs.
            	if(checkSession()){
            		String userIdDmSelected = selectedDm.getOtherUserId(renrora.getCurrentUser().getId());
            		
            		if(id == R.id.cm_follows_create){
            			taskFollowsCreate(userIdDmSelected);
        			}else if(id == R.id.cm_follows_destroy){
        				taskFollowsDestroy(userIdDmSelected);
        			}else if(id == R.id.cm_flags_user_create){
        				taskFlagsUserCreate(userIdDmSelected);
        			}else if(id == R.id.cm_users_block_create){
        				taskUsersBlockCreate(userIdDmSelected);
        			}else if(id == R.id.cm_users_block_destroy){
        				taskUsersBlockDestroy(userIdDmSelected);
        			}
            		
    				res = true;
    			}else{
    				res = true;
    			}
            }else{
              	res = super.onContextItemSelected(menuItem);
        	}
    	}else{
    		Log.d(TAG, "MENU ITEM !");
    		
	    	// A header or footer row has no ViewHolder tag, so vh is null and the resulting
	    	// exception makes the method return false instead of crashing.
	    	try{
	    		ViewHolder vh = (ViewHolder)info.targetView.getTag();
	    		
	    		clickedButton = vh.btnVotesCreate;
	    		final Item it = (Item)clickedButton.getTag();
	    		
	    		if(id == R.id.cm_share){
	    			ActivityHelper.share(this, it);
	    			res = true;
	    		}else if(id == R.id.cm_copy){
	    			ActivityHelper.copy(this, it);
	    			res = true;
	    		}else if(id == R.id.cm_votes_create_for){
	    			// Vote for
	    			currentVote = "1";
	    			// currentVote is set to "1" first because postExecuteVotesCreate reads it to
	    			// decide whether to add or subtract one.
	    			taskVotesCreate(it);
	    			res = true;
	    		}else if(id == R.id.cm_comments_create){
	    			if(checkSession()){
	    				AlertDialog.Builder alert = new AlertDialog.Builder(this);
	    	
	    				final EditText input = new EditText(this);
	    				alert.setView(input);
	    	
	    				alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	    					public void onClick(DialogInterface dialog, int whichButton) {
	    						// Surrounding spaces are trimmed; an empty body is still sent to
	    						// taskCommentsCreate.
	    						String body = input.getText().toString().trim();
	    						taskCommentsCreate(it, body);
	    					}
	    				});
	    	
	    				alert.setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
	    					public void onClick(DialogInterface dialog, int whichButton) {
	    						dialog.cancel();
	    					}
	    				});
	    	
	    				alert.show();
	    			}
	    			res = true;
	    		}else if(id == R.id.cm_items_destroy){
	    			taskItemsDestroy(it);
	    			res = true;
	    		}else if(id == R.id.cm_follows_create){
	    			taskFollowsCreate(it.getUser().getId());
	    			res = true;
	    		}else if(id == R.id.cm_follows_destroy){
	    			taskFollowsDestroy(it.getUser().getId());
	    			res = true;
	    		}else if(id == R.id.cm_flags_user_create){
	    			taskFlagsUserCreate(it.getUser().getId());
	    			res = true;
	    		}else if(id == R.id.cm_flags_item_create){
	    			taskFlagsItemCreate(it);
	    			res = true;
	    		}else if(id == R.id.cm_users_block_create){
	    			taskUsersBlockCreate(it.getUser().getId());
	    			res = true;
	    		}else if(id == R.id.cm_users_block_destroy){
	    			taskUsersBlockDestroy(it.getUser().getId());
	    			res = true;
	    		}else{
	        		res = super.onContextItemSelected(menuItem);
		    	}
	    	}catch(Exception e){
	    		e.printStackTrace();
	    		// Returning false reports the selection as unhandled.
	    		res = false;
	    	}
    	}

    	return res;
    }
    
    public void onItemsIndexLoading(){
    	// Si on est sur la première page on n'affiche pas le bouton loadmore
    	if(currentPageItems<2){
	        if(rlLoading != null){
	        	rlLoading.setVisibility(View.VISIBLE);
	        }
    	}else{
    		// Afficher Loading
    		btnLoadMoreItems.setVisibility(View.GONE);
    		pbLoadMoreItems.setVisibility(View.VISIBLE);
    	}
    }
    
    public void onBtnLoadMoreClicked(View v) {
		// The page is increased before the request is started, so the load that follows asks for
		// the next page; after two clicks from page 1 it asks for page 3.
		currentPageItems++;
		taskItemsIndex();
	}
    
    /**
     * The request is prepared as a GET on the current user's resource with items on; the page size
     * comes from a string resource.
     */
    public void setRequest(){
        renrora.setResource(renrora.getUriCurrentUser());

        Bundle params = new Bundle();
        params.putString("items", "true");
		params.putString("per_page", getString(R.string.per_page));
		// This matches the page shown by onItemsIndexLoading, so the indicator and the requested
		// page stay in step.
		params.putString("page", String.valueOf(currentPageItems));

        renrora.setParams(params);
        renrora.setMethod("GET");
    }

    public void onBtnVotesCreateClicked(View v) {
    	Item item = (Item)v.getTag();
    	clickedButton = (Button)v;
    	
    	currentVote = "1";
    	Toast.makeText(this, "Vote en cours...", Toast.LENGTH_SHORT).show();
    	taskVotesCreate(item);
    }
	
    /**
     * An empty error string is taken as success; only then is itemCurrent, the item being deleted,
     * removed from the list.
     */
    public void postExecuteItemsDestroy(RenroraResponse response){
    	super.postExecuteItemsDestroy(response);
    	// The deleted item leaves this list too, and the list view is told of it.
    	if("".equals(response.getErrorsMessagesString()) && itemAdapter != null){
    		items.remove(itemCurrent);
    		itemAdapter.notifyDataSetChanged();
    	}
    }
	
    public void postExecuteItemsIndex(RenroraResponse response){
    	super.postExecuteItemsIndex(response);
    	Log.i(TAG, "postExecuteItemsIndex");
    	
    	// Si on est sur la première page on n'afficher pas le bouton loadmore
    	if(currentPageItems<2){
	        if(rlLoading != null){
	        	rlLoading.setVisibility(View.GONE);
	        }
    	}else{
    		// This undoes the footer state set by onItemsIndexLoading for pages 2 and up; page 1
    		// only hides the overlay.
    		btnLoadMoreItems.setVisibility(View.VISIBLE);
    		pbLoadMoreItems.setVisibility(View.GONE);
    	}
    	
    	// New items are appended to the loaded pages, never replacing them, so page 3 lands below
    	// pages 1 and 2.
    	ArrayList<Item> items = getItems(response);
    	
    	if(items != null && items.size()>0){
    		this.items.addAll(items);
    		updateRenroraTabItems();
        }else{
        	// A page with no items only shows a toast; the page counter is not stepped back.
        	Toast.makeText(this, "Pas de contributions récupérées.", Toast.LENGTH_LONG).show();
        }
    	
    	// Update UI and contextMenu 
    	if(itemAdapter != null){
    		itemAdapter.notifyDataSetChanged();
    		// The menu is registered after the first response, so long presses before then open no
    		// menu.
    		registerForContextMenu(itemsListView);
    	}else{
	    	Log.e(TAG, "itemAdapter is null !!!!!!");
	    	Toast.makeText(this, "Problème lors de la mise à jour des contributions", Toast.LENGTH_LONG).show();
    	}
    }
    
    /**
     * Hook run after new items are appended; it does nothing here, and subclasses may override it.
     */
    public void updateRenroraTabItems(){
    	
    }
    
    public ArrayList<Item> getItems(RenroraResponse response){
    	ArrayList<Item> items = null;
    	
    	// Get or Filter items
    	if(renrora != null && renrora.getCurrentUser() != null && renrora.getCurrentUser().getBlockedIds() != null){
    		Log.i(TAG,"getItemsWithoutBlockedUsers !!!!");
    		// Blocked ids are stored as one comma-separated string, so "12,34" becomes the two ids
    		// "12" and "34" to filter on.
    		items = response.getItemsWithoutBlockedUsers(renrora.getCurrentUser().getBlockedIds().split(","));
    	}else{
    		// With no logged-in user or no blocked ids, the response's items are returned
    		// unfiltered.
    		items = response.getItems();
    		Log.i(TAG,"getItems !!!!");
    	}
    	
    	return items;
    }
    
    public void postExecuteDmsIndex(RenroraResponse response){
    	super.postExecuteDmsIndex(response);
    	Log.i(TAG, "postExecuteDmsIndex");
    	
        if(rlLoading != null){
        	rlLoading.setVisibility(View.GONE);
        }
    	
    	// Messages, notices and mentions follow the same pattern: hide the overlay, append what
    	// came back, then notify the adapter.
    	ArrayList<Dm> dms = response.getDms();
    	    	
    	if(dms != null && dms.size()>0){
    		this.dms.addAll(dms);
        }else{
        	Toast.makeText(this, "Pas de MP récupérées.", Toast.LENGTH_LONG).show();
        }

		// dmAdapter exists only when mIntDmsList was set in onCreate, so this callback needs that
		// list to be present.
		dmAdapter.notifyDataSetChanged();
		registerForContextMenu(dmsListView);
    }
    
    public void postExecuteNoticesIndex(RenroraResponse response){
    	super.postExecuteNoticesIndex(response);
    	Log.i(TAG, "postExecuteNoticesIndex");
    	
        if(rlLoading != null){
        	rlLoading.setVisibility(View.GONE);
        }
    	
    	ArrayList<Notice> notices = response.getNotices();
    	    	
    	if(notices != null && notices.size()>0){
    		this.notices.addAll(notices);
        }else{
        	Toast.makeText(this, "Pas de notifications récupérées.", Toast.LENGTH_LONG).show();
        }

		noticeAdapter.notifyDataSetChanged();
		registerForContextMenu(lvNotices);
    }
    
    
    public boolean postExecuteUsersIndex(RenroraResponse response){
    	// If the base handler reports failure, nothing is appended and the adapter is not
    	// notified.
    	boolean res = super.postExecuteUsersIndex(response);
    	
    	if(res){
        	Log.i(TAG, "postExecuteUsersIndex");
        	
            if(rlLoading != null){
            	rlLoading.setVisibility(View.GONE);
            }
        	
        	ArrayList<User> users = response.getUsers();
        	    	
        	if(users != null && users.size()>0){
        		this.users.addAll(users);
            }else{
            	Toast.makeText(this, "Pas d'utilisateurs trouvés.", Toast.LENGTH_LONG).show(); 
            	// An empty result also counts as failure for the caller, even though the base
            	// handler succeeded.
            	res = false;
            }

			userAdapter.notifyDataSetChanged();
    		registerForContextMenu(lvUsers);
    	}
    	
    	return res;
    }
    
    public void postExecuteMentionsIndex(RenroraResponse response){
    	super.postExecuteMentionsIndex(response);
    	Log.i(TAG, "postExecuteMentionsIndex");
    	
        if(rlLoading != null){
        	rlLoading.setVisibility(View.GONE);
        }
    	
    	ArrayList<Notice> notices = response.getNotices();
    	    	
    	if(notices != null && notices.size()>0){
    		mentions.addAll(notices);
        }else{
        	Toast.makeText(this, "Pas de mentions récupérées.", Toast.LENGTH_LONG).show();
        }
    	
		mentionAdapter.notifyDataSetChanged();
		registerForContextMenu(lvMentions);
    }

    public boolean postExecuteVotesCreate(RenroraResponse response){
    	boolean res = super.postExecuteVotesCreate(response);
    	
    	// The score on screen changes only when a button was recorded and the base handler
    	// succeeded.
    	if(clickedButton != null && res){
			String score = clickedButton.getText().toString();
			// The button text must be a plain integer, for example "4", which becomes "5" for a
			// vote for.
			int iScore = Integer.parseInt(score);
			
			if(currentVote.equals("1")){
				score = String.valueOf(++iScore);
			}else{
				score = String.valueOf(--iScore);
			}

			// Update the score on button
			clickedButton.setText(score);
    	}
    	
    	// The caller always gets true back, whatever the base handler returned.
    	return true;
    }
    
    public void refresh(){
    	// The page is reset and the loaded items cleared first, so the new first page replaces the
    	// old rows instead of being added below them.
    	currentPageItems = 1;
    	items.clear();
    	
    	taskItemsIndex();
	}

}
