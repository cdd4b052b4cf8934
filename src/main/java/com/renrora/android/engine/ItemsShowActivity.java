/*
 * Shows one item's detail screen: a header built into the comment ListView, holding title, teaser,
 * image, tags, vote count and comment count, with the item's comments listed below it. The item
 * comes either from one of the shared lists in RenroraTabActivity, at a position given in the
 * intent, or, when an "item_id" extra is present, from a GET request whose answer arrives in
 * postExecuteItemsShow. Once the item is known, displayItem fills the header and taskCommentsIndex
 * loads the comments, which postExecuteCommentsIndex copies into alComments, the list behind
 * mAdapter. User actions such as votes, comments, follows, blocks, flags and deletion start tasks
 * from the parent class, and the matching postExecute callbacks here update the views or close the
 * screen.
 */
package com.renrora.android.engine;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.swelen.ads.SwelenAdListener;
import com.renrora.api.Renrora;
import com.renrora.api.RenroraResponse;
import com.renrora.api.pojo.Comment;
import com.renrora.api.pojo.Item;
import com.renrora.api.pojo.Service;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

/**
 * Acts as its own key listener, so Enter in the comment box posts a comment, and as the click
 * listener for the tag buttons that displayTags creates.
 */
public class ItemsShowActivity extends RenroraActivity implements View.OnKeyListener, View.OnClickListener, SwelenAdListener {

	public static final String TAG = "ItemShowActivity";

	/**
	 * Used as the task code when the item is fetched by id, and as the request code when the
	 * full-size image screen is opened.
	 */
	private static final int CODE = 2;
	
	protected 	LinearLayout 		llVoteFor;
	protected 	TextView 			tvVoteForValue;
	protected 	TextView 			tvItemScoreValue;
	private 	TextView 			tvItemsShowTeaser, tvItemsShowTitle;
	protected 	TextView 			tvItemsShowCommentsCount;
	protected 	EditText 			etItemsShowCommentBody;
	protected 	TextView 			tvItemsValue;
	protected 	TextView 			tvFollowersValue;
	protected 	TextView 			tvVoteAgainstValue;
	protected 	CommentAdapter 		mAdapter;
	protected 	View 				vItemsShowHeader;
	protected 	ImageView 			ivItemsShowImage;

	protected 	Button 				btnFlagsCreateItem;
	protected 	LinearLayout 		llTags;
	protected 	TextView 			tvTagsLabel;
	protected 	ImageView 			ivGenderOS;
	protected 	RelativeLayout 		rlLoading;
	protected 	LinearLayout 		llItemsShow;
	protected 	ListView 			lvItemsShowComments;
	protected 	UserbarPartial 		userbar;
	/**
	 * Stays null until retrieveSelectedItem or postExecuteItemsShow sets it; retrieveSelectedItem
	 * only acts while it is null, so later onResume calls keep the same item.
	 */
	private 	Item 				item = null;
	private 	ArrayList<Item> 	mALItems; // Liste des items dans laquelle retrouver l'item sélectionné
	/**
	 * This same list object is handed to mAdapter, so it is changed in place (clear, addAll,
	 * remove) and followed by notifyDataSetChanged instead of being replaced.
	 */
	private 	ArrayList<Comment> 	alComments = new ArrayList<Comment>();

	/**
	 * Sets the layout and menu resources in parent-class fields before onCreate runs.
	 */
	public ItemsShowActivity() {
		iMainLayout = R.layout.items_show;
		iMenu = R.menu.item_context_menu;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");

		// The loading overlay starts hidden and is shown only while an item is being fetched by
		// id.
		rlLoading = ((RelativeLayout) findViewById(R.id.rlLoading));
		rlLoading.setVisibility(View.GONE);
		llItemsShow = (LinearLayout) findViewById(R.id.llItemsShow);
		lvItemsShowComments = (ListView) findViewById(R.id.lvItemsShowComments);
		// The header is inflated without a parent and added to the list before setAdapter below,
		// which older ListView versions require; every header view is then looked up through
		// vItemsShowHeader.
		vItemsShowHeader = View.inflate(this, R.layout.items_show_header, null);
		lvItemsShowComments.addHeaderView(vItemsShowHeader);

		tvItemsShowTitle = (TextView) vItemsShowHeader.findViewById(R.id.tvItemsShowTitle);
		tvItemsShowTeaser = (TextView) vItemsShowHeader.findViewById(R.id.tvItemsShowTeaser);
		
		ivItemsShowImage = (ImageView) vItemsShowHeader.findViewById(R.id.ivItemsShowImage);

		tvItemsShowCommentsCount = (TextView) vItemsShowHeader.findViewById(R.id.tvItemsShowCommentsCount);
		etItemsShowCommentBody = (EditText) vItemsShowHeader.findViewById(R.id.etItemsShowCommentBody);

		tvItemsValue = (TextView) vItemsShowHeader.findViewById(R.id.tvItemsValue);
		tvFollowersValue = (TextView) vItemsShowHeader.findViewById(R.id.tvFollowersValue);

		tvVoteForValue = (TextView) vItemsShowHeader.findViewById(R.id.tvVoteForValue);

		tvTagsLabel = (TextView) vItemsShowHeader.findViewById(R.id.tvTagsLabel);
		llTags = (LinearLayout) vItemsShowHeader.findViewById(R.id.llTags);

		ivGenderOS = (ImageView) vItemsShowHeader.findViewById(R.id.ivGenderOS);
		
		llVoteFor= (LinearLayout) vItemsShowHeader.findViewById(R.id.llVoteFor);

		btnFlagsCreateItem = (Button) vItemsShowHeader.findViewById(R.id.btnFlagsCreateItem);

		// The service type is read once here; displayItem compares it with "quote" to hide the
		// image.
		type = renrora.getCurrentService().getType();
		
		// The teaser stays hidden unless displayItem finds non-empty teaser text.
		tvItemsShowTeaser.setVisibility(View.GONE);

		// A fixed 400x500 pixel size that stays in place unless displayItem can rescale the image
		// from a loaded bitmap.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(400, 500);
		ivItemsShowImage.setLayoutParams(layoutParams);

		etItemsShowCommentBody.setOnKeyListener(this);

		// ListView design
		mAdapter = new CommentAdapter(this, R.layout.comment_row, alComments, RenroraTabActivity.imageLoader, renrora, renrora.isOwner(displayedUser)); 
		mAdapter.setInflater((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE));
		lvItemsShowComments.setAdapter(mAdapter);

	}// _Fin onCreate

	@Override
	public void onStart() {
		super.onStart();
		Log.i(TAG, "onStart");

	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i(TAG, "onResume");
		ivBottomArrow.setVisibility(View.GONE);

		// onResume runs on every return to this screen: retrieveSelectedItem does nothing once
		// item is set, but the header is redrawn and the comments are reloaded each time. When the
		// item is fetched by id, item is still null here, so the error title shows until
		// postExecuteItemsShow overwrites it.
		Bundle extras = getIntent().getExtras();
		this.retrieveSelectedItem(extras);
		if (item != null) {
			displayItem();
			taskCommentsIndex(item);
		}
		else {
			tvItemsShowTitle.setText("Erreur contribution non trouvée.");
		}

	}// _Fin onResume

	@Override
	public void onPause() {
		super.onPause();
		Log.i(TAG, "onPause");

	}
	@Override
	public void onStop() {
		super.onStop();
		Log.i(TAG, "onStop");

	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy");

	}
	@Override
	public void setLayoutAd() {
		// Ads are placed in the main item layout.
		vgAd = llItemsShow;
	}

	public void displayItem() {
		if (item != null) {
			// displayedUser is what the owner checks, the userbar and the comment adapter flag
			// rely on afterwards.
			displayedUser = item.getUser();

			// _Google Analytics
			Log.d(TAG, "tracker trackPageView");
			if (RenroraTabActivity.tracker != null) {
				// The tracked path is built from parts; for example version "2.0", name "app",
				// mashup service code "abc" and item id "42" give "/2.0/app/abc/item_full/42".
				// Without a mashup or a service code, the "abc/" part is left out.
				String page = "/" + appVersion + "/" + appName + "/";
				
				if (ActivityHelper.isMashup(this) && renrora != null) { //mashup
					Service service = renrora.getCurrentService();
					if (service.getCode() != null) {
						page = page + service.getCode() + "/";
					}
				}
				page = page + "item_full/" + item.getId();
				RenroraTabActivity.tracker.trackPageView(page);
			}
			//
			userbar = new UserbarPartial(this, displayedUser);
			userbar.display();
			displayTags(); // Cache le libellé si pas de tag

			// Either the current service type or the item's own flag is enough to switch to the
			// text-only quote layout with a larger title.
			if (type.equals("quote") || item.isQuote()) {
				// Masque l'image si le service est Quote
				ivItemsShowImage.setVisibility(View.GONE);
				TableRow.LayoutParams lp = new TableRow.LayoutParams();
				tvItemsShowTitle.setLayoutParams(lp);
				tvItemsShowTitle.setTextSize(20);
			}

			String itemUrl = item.getUrl();
			String itemTitle = item.getTitle();
			String itemTeaser = item.getTeaser();
			// With a URL, the title becomes an HTML link with both parts HTML-encoded, so markup
			// in them shows as text; LinkMovementMethod makes the link clickable. The URL is also
			// added to the teaser, and defaultString turns a null teaser into "", so a null teaser
			// with URL "u" gives "\nu\n".
			if (itemUrl != null && itemUrl.length() > 0) {
				itemTitle = "<a href=\"" + TextUtils.htmlEncode(itemUrl) + "\" >" + TextUtils.htmlEncode(String.valueOf(itemTitle)) + "</a>";
				tvItemsShowTitle.setText(Html.fromHtml(itemTitle));
				tvItemsShowTitle.setMovementMethod(LinkMovementMethod.getInstance());
				itemTeaser = StringUtils.defaultString(itemTeaser) + "\n" + itemUrl+"\n";
			}
			else {
				tvItemsShowTitle.setText(item.getTitle());
			}
			
			// If the teaser is null or empty, it keeps the visibility it already had.
			if (itemTeaser !=null && itemTeaser.length()>0) {
				tvItemsShowTeaser.setVisibility(View.VISIBLE);
				tvItemsShowTeaser.setText(itemTeaser);
			}

			// When getBitmap returns null, the view keeps its current size, which on first display
			// is the 400x500 from onCreate. Otherwise the image is scaled to screen width with its
			// aspect ratio kept: a 480-pixel screen and a 320x200 bitmap give factor 1.5 and a
			// height of 300, with fractions cut off by the int cast.
			if (!item.getImageUrl().equals("")) {
				ivItemsShowImage.setTag(item.getImageUrl());
				RenroraTabActivity.imageLoader.DisplayImage(item.getImageUrl(), ivItemsShowImage);

				// Adapte la taille de l'image à la largeur de l'écran
				Bitmap bmp = RenroraTabActivity.imageLoader.getBitmap(item.getImageUrl());
				if (bmp != null) {
					Display display = getWindowManager().getDefaultDisplay();
					int screenWidth = display.getWidth();
					Log.d(getClass().getName(), "Screen width=" + screenWidth);
					double factor = (double) screenWidth / (double) bmp.getWidth();
					double dHeight = bmp.getHeight() * factor;
					int screenHeight = (int) dHeight;
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(screenWidth, screenHeight);
					ivItemsShowImage.setLayoutParams(layoutParams);
				}
			}

			// postExecuteVotesCreate later parses this text back into a number to update it.
			tvVoteForValue.setText(item.getVoteForCount());
			
			// Le propriétaire peut supprimer son item
			if (renrora.isOwner(displayedUser)) {
				btnFlagsCreateItem.setText("X");
			}

			// The count is a string and is compared as text: "0" gives the no-comment message, "1"
			// the singular word, and any other value such as "5" gives "5 commentaires".
			String strCommentsCount = item.getCommentsCount();

			if (strCommentsCount.equals("0")) {
				tvItemsShowCommentsCount.setText("Pas de commentaire.");
			}
			else {
				String s = (strCommentsCount.equals("1") ? "commentaire" : "commentaires");
				tvItemsShowCommentsCount.setText(strCommentsCount + " " + s);
			}
		}// end if item!=null
	}// _Fin displayItem

	/**
	 * Splits the tag string on single spaces and adds one button per tag, three tokens to a row. i
	 * counts every token, including skipped ones, so row breaks follow token positions rather than
	 * button counts; for example "ab cd ef gh" gives a row of three buttons, then a row holding
	 * "gh".
	 */
	public void displayTags() {
		String tagsString = item.getTagsString();
		String tags[] = tagsString.split(" ");
		Button b;
		int i = 0;
		LinearLayout ll = new LinearLayout(this);
		ll.setPadding(0, 0, 0, 0);
		// Old rows are removed first because displayItem, and so this method, runs again on each
		// resume.
		llTags.removeAllViewsInLayout();
		for (String tag : tags) {
			i++;

			// Empty tokens from repeated spaces and one-letter tags get no button.
			if (!tag.equals("") && tag.length() > 1) {
				b = new Button(this);
				b.setText("#" + tag);
				b.setTextAppearance(this, R.style.Tag);
				b.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_tag));
				// The button's tag keeps the bare tag text; onClick reads it as the search query.
				b.setTag(tag);
				b.setOnClickListener(this);
				ll.addView(b);
			}
			// 3 tags par ligne
			if (i % 3 == 0 && i < tags.length) {
				llTags.addView(ll);
				ll = new LinearLayout(this);
			}
		}
		// The last row is always added, even when it holds no buttons.
		llTags.addView(ll);
		// The label is hidden only when the whole tag string is shorter than two characters.
		if (item.getTagsString().length() < 2) {
			tvTagsLabel.setVisibility(View.GONE);
		}

	}// _Fin displayTags

	// #### Action button action barre menu
	@Override
	public void onBtnServicesClicked(View view) {
		finish();
	}// _Fin onBtnServicesClicked

	public void btnUserbarClicked(View view) {
		// The empty bundle adds no extras; the user is passed as the "user" extra, so
		// displayedUser's class must implement Parcelable or the cast throws.
		Intent intent = new Intent(this, UsersShowListActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Bundle bundle = new Bundle();

		intent.putExtra("user", (Parcelable) displayedUser);
		intent.putExtras(bundle);
		startActivity(intent);
	}// _Fin btnUserbarClicked

	@Override
	public void onBtnItemsNewClicked(View view) {
		startItemNewActivity();
	}// _Fin onBtnItemsNewClicked

	// ########## Fin action barre menu

	/**
	 * Retrouve l'item à afficher :
	 * (depuis une liste => item à la position transmise)
	 * (depuis un id => requête d'item puis affichage dans postExecuteItemsShow)
	 */
	protected void retrieveSelectedItem(Bundle extras) {
		// extras must be non-null. The list lookup runs only when "context_class_name" is given:
		// the caller's class-name suffix picks the shared list, and if no suffix matches, mALItems
		// keeps its earlier value. A position past the end is logged and leaves item null. The
		// "item_id" check runs whatever the list lookup found.
		if (item == null) {
			String contextClassName = extras.getString("context_class_name");
			if (contextClassName != null) {
				int position = extras.getInt("item_position");
				Log.d(getClass().getName(), "retrieveSelectedItem " + contextClassName + " pos=" + position);

				// Liste Top
				if (contextClassName.endsWith("TopListActivity")) {
					mALItems = RenroraTabActivity.topItems;
				}
				else if (contextClassName.endsWith("FriendsListActivity")) {
					mALItems = RenroraTabActivity.friendsItems;
				}
				else if (contextClassName.endsWith("SearchListActivity")) {
					mALItems = RenroraTabActivity.searchItems;
				}
				else if (contextClassName.endsWith("UsersShowListActivity")) {
					mALItems = RenroraTabActivity.userItems;
				}
				else if (contextClassName.endsWith("ParametersActivity")) {
					mALItems = RenroraTabActivity.myItems;
				}

				if (mALItems != null) {
					if (position < mALItems.size()) {
						item = mALItems.get(position);
					}
					else {
						Log.e(TAG, " Position " + position + " >= mALItems.size() !" + mALItems.size());
					}
				}
			}
			String itemId = extras.getString("item_id");
			if (itemId != null) {
				// On doit faire une requête d'item
				Log.i(TAG, "item id to get " + itemId);
				// The request is set up on the shared renrora object (resource, method, empty
				// params) before the background task starts with CODE; postExecuteItemsShow hides
				// the loading overlay again.
				if (checkConnexion()) {
					renrora.setResource(Renrora.getUriItem(itemId));
					renrora.setMethod("GET");

					Bundle params = new Bundle();
					renrora.setParams(params);
					new BackgroundTask().execute(CODE);
					rlLoading.setVisibility(View.VISIBLE); 
				}
			}
		}// fin item ==null
	}// _Fin retrieveSelectedItem

	/**
	 * onCreateOptionsMenu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// The personalised entries need the item's user id, so they are skipped while the item or
		// its user is unknown; the menu is still shown because true is returned.
		if (renrora!=null && item != null && item.getUser() !=null) {
			ActivityHelper.personalizeMenu(menu, renrora, item.getUser().getId(), 0);
		}
		else {
			Log.e(TAG, "ERROR : (renrora !=null && item != null && item.getUser() !=null) => FALSE ");
		}
		return true;
	}// _Fin onCreateOptionsMenu

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The parameter named item hides the field, so this.item is the displayed item and item is
		// the menu entry.
		boolean res = true;
		
		if (item.getItemId() == R.id.cm_share) {
			ActivityHelper.share(this, this.item);
		}
		else if (item.getItemId() == R.id.cm_copy) {
			ActivityHelper.copy(this, this.item);
		}
		else if (item.getItemId() == R.id.cm_votes_create_for) {
			// currentVote is read back in postExecuteVotesCreate to decide how to update the vote
			// count.
			currentVote = "1";
			taskVotesCreate(this.item);
		}
		// Comments
		else if (item.getItemId() == R.id.cm_comments_create) {
			dialogCommentsCreate(this.item);
		}
		else if (item.getItemId() == R.id.cm_items_destroy) {
			taskItemsDestroy(this.item);
		}
		// Follows
		else if (item.getItemId() == R.id.cm_follows_create) {
			// The follow, block and user-flag actions all act on the item author's id.
			taskFollowsCreate(this.item.getUser().getId());
		}
		else if (item.getItemId() == R.id.cm_follows_destroy) {
			taskFollowsDestroy(this.item.getUser().getId());
		}
		// Users Block
		else if (item.getItemId() == R.id.cm_users_block_create) {
			taskUsersBlockCreate(this.item.getUser().getId());
		}
		else if (item.getItemId() == R.id.cm_users_block_destroy) {
			taskUsersBlockDestroy(this.item.getUser().getId());
		}
		// FLAGS
		else if (item.getItemId() == R.id.cm_flags_user_create) {
			taskFlagsUserCreate(this.item.getUser().getId());
		}
		else if (item.getItemId() == R.id.cm_flags_item_create) {
			taskFlagsItemCreate(this.item);
		}
		else {
			res = super.onOptionsItemSelected(item);
		}
		return res;
	}// _Fin onOptionsItemSelected
	
	//#### Actions dans ListView
	public void onBtnCommentsDestroyClicked(View view) {
		// Expects the button's tag to hold the Comment to delete.
		Comment comment = (Comment) view.getTag();
		System.out.println("onBtnCommentsDestroyClicked");
		System.out.println("comment.getBody()  =  " + comment.getBody());
		taskCommentsDestroy(comment);
	}// _Fin onBtnCommentsDestroyClicked
	
	
	public void onBtnCommentsCreateClicked(View view) {
		// The button and the Enter key both reach createComment with the header's comment
		// EditText.
		createComment(etItemsShowCommentBody);
	}// _Fin onBtnCommentsCreateClicked

	/**
	 * Fonction à appeler depuis un listener clavier ou clic sur le bouton
	 */
	public void createComment(View view) {
		// Does nothing without a session or a displayed item; the body text is sent as typed, and
		// the keyboard is closed before the task starts.
		if (checkSession() && item != null) {
			String body = ((EditText) view).getText().toString();
			ActivityHelper.closeKeyboard(this, view);
			taskCommentsCreate(item, body);
		}
	}// _Fin createComment

	// #### Fin Actions dans ListView
	public void imageFullClicked(View view) {
		// The full-size screen receives both the medium and the original image URLs.
		Intent intent = new Intent(view.getContext(), ImageFull.class);
		Bundle bundle = new Bundle();
		bundle.putString("medium", item.getImageMediumUrl());
		bundle.putString("original", item.getImageOriginalUrl());
		intent.putExtras(bundle);
		startActivityForResult(intent, CODE);
	}// _Fin imageFullClicked

	public void onBtnShareClicked (View view) {
		Log.d(TAG, "onBtnShareClicked");
		
		// The label order must match the switch cases 0 to 3 below; reordering one without the
		// other sends a choice to the wrong target.
		CharSequence[] seq = {"Facebook", "Twitter", "SMS", "Email"};
		
	   AlertDialog.Builder builder = new AlertDialog.Builder(this);
	   builder.setTitle("Partager");
	   builder.setItems(seq, new DialogInterface.OnClickListener() {
	                        @Override
			                public void onClick(DialogInterface dialog, int which) {
			                    // Every sharing choice first requires a session; without one, the
			                    // selection does nothing here.
			                    if (checkSession()) {
			                    	switch (which) {
			                    	case 0:
			                    		authorizeAndPublishOnFacbook(item);
			                    		break;
			                    	case 1:
			                    		ActivityHelper.shareTwitter(ItemsShowActivity.this, item);
			                    		break;
			                    	case 2:
			                    		ActivityHelper.shareSMS(ItemsShowActivity.this, item);
			                    		break;
			                    	case 3:
			                    		ActivityHelper.shareMail(ItemsShowActivity.this, item);
			                    		break;
								}
			                   }
			                 }
			               });
		    AlertDialog alert = builder.create();
		    alert.show();
		
	}

	public void onBtnFlagsCreateItemClicked(View view) {
		// Le propriétaire supprime, les autres signalent
		if (renrora.isOwner(displayedUser)) {
			taskItemsDestroy(this.item);
		}
		else {
			taskFlagsItemCreate(this.item);
		}
	}// _Fin onBtnFlagsCreateItemClicked

	
	
	public void llVoteForClicked(View v) {
		// The vote button stays disabled until postExecuteVotesCreate enables it again, which
		// blocks repeat votes while a request runs.
		setEnabledVotesBtn(false);
		ActivityHelper.disableViewWithAnim(llVoteFor);
		currentVote = "1";
		taskVotesCreate(this.item);
	}
	public void llVoteAgainstClicked(View v) {
		// setEnabledVotesBtn only touches llVoteFor, so a vote against also disables the vote-for
		// button.
		setEnabledVotesBtn(false);
		currentVote = "-1";
		taskVotesCreate(this.item);
	}
	
	public void setEnabledVotesBtn(boolean b) {
		llVoteFor.setEnabled(b);
	}
	// ### REST STRATEGY ###

	@Override
	public void postExecuteItemsDestroy(RenroraResponse renroraResponse) {
		super.postExecuteItemsDestroy(renroraResponse);

		// The screen closes only when the error string is non-null and empty; on failure it stays
		// open.
		String errorMessage = renroraResponse.getErrorsMessagesString();
		if (errorMessage != null && errorMessage.equals("")) {
			finish();
		}
	}// _Fin postExecuteItemsDestroy

	/**
	 * postExecuteFollowsCreate
	 */
	@Override
	public boolean postExecuteFollowsCreate(RenroraResponse renroraResponse) {
		// Passes the parent's success result to the userbar so it can update its follow state;
		// userbar exists only after displayItem has run.
		boolean res = super.postExecuteFollowsCreate(renroraResponse);
		userbar.postExecuteFollowsCreate(res);
		return res;
	}// _Fin postExecuteFollowsCreate

	/**
	 * postExecuteFollowsDestroy
	 */
	@Override
	public boolean postExecuteFollowsDestroy(RenroraResponse renroraResponse) {
		boolean res = super.postExecuteFollowsDestroy(renroraResponse);
		userbar.postExecuteFollowsDestroy(res);
		return res;
	}// _Fin postExecuteFollowsDestroy

	@Override
	public boolean postExecuteUsersBlockCreate(RenroraResponse renroraResponse) {
		boolean res = super.postExecuteUsersBlockCreate(renroraResponse);
		userbar.postExecuteUsersBlockCreate(res);
		return res;
	}

	@Override
	public boolean postExecuteUsersBlockDestroy(RenroraResponse renroraResponse) {
		boolean res = super.postExecuteUsersBlockDestroy(renroraResponse);
		userbar.postExecuteUsersBlockDestroy(res);
		return res;
	}

	/**
	 * postExecuteItemsShow
	 * Affichage de l'item
	 */
	@Override
	public boolean postExecuteItemsShow(RenroraResponse renroraResponse) {
		// The overlay is hidden whatever the result. On success, the first returned item replaces
		// the field and its site id picks an entry in Renrora.SERVICES; changeService runs before
		// displayItem, which reads the current service for the analytics path. If success comes
		// with no item, nothing is shown and the screen stays open.
		boolean res = super.postExecuteItemsShow(renroraResponse);
		rlLoading.setVisibility(View.GONE);
		if (res) {
			
			this.item = renroraResponse.getFirstItem();
			if (item != null) {
				// Bascule sur le service du site de l'item
				String siteId = item.getSiteId();
			 	// siteId must be numeric to key Renrora.SERVICES; Integer parsing throws
			 	// NumberFormatException otherwise.
			 	Integer siteIdValue = new Integer(String.valueOf(siteId));
				Service service = Renrora.SERVICES.get(siteIdValue);
				if (service !=null) {
					changeService(service);
				}
				displayItem();
				taskCommentsIndex(item); 
			}
		}

		else {
			// Fermeture à une erreur
			finish();
		}
		return res;
	}// _Fin postExecuteItemsShow

	@Override
	public void postExecuteCommentsIndex(RenroraResponse renroraResponse) {
		// Only a non-empty result replaces the shown comments; a null or empty one leaves the
		// previous comments in the list.
		ArrayList<Comment> comments = renroraResponse.getComments();
		if (comments != null && comments.size() > 0) {
			alComments.clear();
			alComments.addAll(comments);
			Log.i(getClass().getName(), "postExecuteCommentsIndex Notifi ! comments" + alComments.size());
			mAdapter.setIsItemOwner(renrora.isOwner(displayedUser));

			mAdapter.notifyDataSetChanged();
		}
		// The ad is shown after every comment load, whether or not there were comments.
		displayAd();
	}

	@Override
	public void postExecuteCommentsCreate(RenroraResponse renroraResponse) {
		super.postExecuteCommentsCreate(renroraResponse);

		// Remise à blanc du contenu du comentBody
		String errorMessage = renroraResponse.getErrorsMessagesString();

		// The comment box is cleared only on success, but the comments are reloaded either way.
		if (errorMessage.equals("")) {
			EditText ev = (EditText) findViewById(R.id.etItemsShowCommentBody);
			if (ev != null) {
				ev.setText("");
			}
		}

		taskCommentsIndex(item);
	}// _Fin postExecuteCommentsCreate

	@Override
	public void postExecuteCommentsDestroy(RenroraResponse renroraResponse) {

		super.postExecuteCommentsDestroy(renroraResponse);
		String errorMessage = renroraResponse.getErrorsMessagesString();
		if (errorMessage != null && errorMessage.equals("")) {

			// The deleted comment is removed from the local list rather than reloaded from the
			// server; this relies on commentCurrent being the same comment that was deleted.
			if (commentCurrent != null) {
				alComments.remove(commentCurrent);
			}
			mAdapter.notifyDataSetChanged();
		}
	}// _Fin postExecuteCommentsDestroy


	@Override
	public boolean postExecuteVotesCreate(RenroraResponse renroraResponse) {
		super.postExecuteVotesCreate(renroraResponse);

		String errorMessage = renroraResponse.getErrorsMessagesString();
		
		// Whatever the result, the vote button is enabled again, and the animation from
		// llVoteForClicked is reversed for a vote for.
		setEnabledVotesBtn(true);
		
		if (currentVote.equals("1")) {
			ActivityHelper.enableViewWithAnim(llVoteFor);
		}
		
		Log.d(TAG, "errorMessage !!!!!!!!! " + errorMessage);
		boolean res = true;
		// Returns false on success and true otherwise. On success, the displayed count is parsed
		// and a vote for raises it by one, so "7" becomes "8"; text that is not a number is caught
		// and logged.
		if (errorMessage.equals("")) {
			res = false;
			try {
	
				int cur = Integer.parseInt(tvVoteForValue.getText().toString());
				if (currentVote.equals("1")) {
					cur++;
					tvVoteForValue.setText(String.valueOf(cur));
				}
				else {
					cur--;
				}

			} catch (Exception e) {

				Log.e(getClass().getName(), "error in postExecuteVotesCreate");
					e.printStackTrace();
			}
		}
		return res;
	}// _Fin postExecuteVotesCreate

	/**
	 * Permet d'envoyer un commentaire
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean res = false;
		// Only key-down events are handled, so one press of Enter sends one comment; returning
		// true consumes Enter so no newline is typed, while other keys return false and reach the
		// EditText as usual.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {

			switch (keyCode) {
			case KeyEvent.KEYCODE_ENTER:
				createComment(v);
				res = true;
				break;
			}
		}
		return res;
	}// _Fin onKey

	/**
	 * Permet la recherche des hash #
	 */
	@Override
	public void onClick(View view) {
		// The view's tag must be a String or null; in this screen only the tag buttons register
		// this listener, and each carries its tag text.
		String queryTag = (String) view.getTag();
		if (queryTag != null && !queryTag.equals("")) {
			System.out.println(view.getTag() + " clicked !");

			Intent intent = new Intent(this, SearchListActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("query", queryTag);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}// _Fin onClick

	// ### FIN REST STRATEGY ###

}// _Fin Class
