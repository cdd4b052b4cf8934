/*
 * Shows the items posted by one member, passed in the launching intent's "user" extra, under a
 * userbar for that member. The constructor sets the layout, list and context-menu resources that
 * the list base class works with. onCreate reads the user, shows the userbar and the message bar,
 * then starts loading items through taskItemsIndex. setRequest points the request at that user's
 * URI with paging parameters, and an ad is shown once the items arrive. Follow and block results
 * pass through the base class first and are then forwarded to the userbar.
 */
package com.renrora.android.engine;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.renrora.api.Renrora;
import com.renrora.api.RenroraResponse;
import com.renrora.api.pojo.Item;

import java.util.ArrayList;

public class UsersShowListActivity extends RenroraListActivity {
	public static final String TAG = "UsersShowListActivity";

	protected UserbarPartial userbar;

	protected LinearLayout llUsersItems;

	public UsersShowListActivity() {
		super();
		iMainLayout = R.layout.users_show;
		mIntItemsList = R.id.lvUsersShowItems;
		iMenu = R.menu.item_context_menu;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {

		super.onCreate(icicle);

		llUsersItems = (LinearLayout) findViewById(R.id.UserItems);

		// from extras
		Intent intent = getIntent();
		// The intent must carry a "user" parcelable. It has to be read first, because the userbar,
		// the message bar and item loading all use displayedUser.
		displayedUser = intent.getExtras().getParcelable("user");

		// userbar partial
		userbar = new UserbarPartial(this, displayedUser);
		userbar.display();

		updateMessagebar();
		taskItemsIndex();

	}

	public void updateMessagebar() {
		this.tvMessageBar.setText(Html.fromHtml("Voici les contributions de <b>"
				+ this.displayedUser.getLogin() + "</b>."));
	}

	@Override
	public ArrayList<Item> getItems(RenroraResponse response) {
		return response.getItems();
	}

	@Override
	public void onItemsIndexLoading() {
		// Tracking is skipped when no tracker exists. For a user id of 42, the page path is
		// /<appVersion>/<appName>/user/42/items.
		if (RenroraTabActivity.tracker != null)
			RenroraTabActivity.tracker.trackPageView("/" + appVersion + "/" + appName + "/user/" + displayedUser.getId()
					+ "/items");
	}

	/**
	 * Set waluus Resource, Params and Method.
	 */
	@Override
	public void setRequest() {
		// With no displayedUser, renrora keeps its previous resource, params and method.
		if (this.displayedUser != null) {
			String user_id = this.displayedUser.getId();
			Log.d("UsersShowListActivity", "user_id=" + user_id);

			renrora.setResource(Renrora.getUriUser(user_id));

			Bundle params = new Bundle();
			// page takes the current value of currentPageItems, and per_page comes from a string
			// resource, so the page size can change without code changes.
			params.putString("items", "true");
			params.putString("page", String.valueOf(currentPageItems));
			params.putString("per_page", getResources().getString(R.string.per_page));

			renrora.setParams(params);

			renrora.setMethod("GET");
		}
	}

	/** RenroraTab reads items from a shared variable. */
	@Override
	public void updateRenroraTabItems() {
		// Hands over the same list reference, so later changes to items are visible to RenroraTab.
		RenroraTabActivity.userItems = items;
	}

	@Override
	public void setLayoutAd() {
		// The ad container is the UserItems layout found in onCreate, so this gives null if it is
		// called before onCreate has set llUsersItems.
		vgAd = llUsersItems;
	}

	@Override
	public Pub postExecuteTaskPub(String response) {
		return super.postExecuteTaskPub(response);
	}

	@Override
	public boolean postExecuteFollowsCreate(RenroraResponse response) {
		// The base class decides success, and the userbar is told the outcome afterwards; the
		// three methods below follow the same pattern.
		boolean success = super.postExecuteFollowsCreate(response);
		userbar.postExecuteFollowsCreate(success);
		return success;
	}

	@Override
	public boolean postExecuteFollowsDestroy(RenroraResponse response) {
		boolean success = super.postExecuteFollowsDestroy(response);
		userbar.postExecuteFollowsDestroy(success);
		return success;
	}

	@Override
	public boolean postExecuteUsersBlockCreate(RenroraResponse response) {
		boolean success = super.postExecuteUsersBlockCreate(response);
		userbar.postExecuteUsersBlockCreate(success);
		return success;
	}

	@Override
	public boolean postExecuteUsersBlockDestroy(RenroraResponse response) {
		boolean success = super.postExecuteUsersBlockDestroy(response);
		userbar.postExecuteUsersBlockDestroy(success);
		return success;
	}

	/**
	 * Handles the items response, then shows the ad.
	 * 
	 * @param response
	 *            the items response
	 */
	@Override
	public void postExecuteItemsIndex(RenroraResponse response) {

		super.postExecuteItemsIndex(response);

		// The ad is shown after every items response, once the base class has handled it.
		displayAd();

	}

	/*
	 * Menu Item
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// The menu is adjusted for the displayed user's id, and returning true lets Android show
		// it.
		ActivityHelper.personalizeMenu(menu, this.renrora, displayedUser.getId(), 1);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Find which menu item was selected
		int menuItemId = item.getItemId();

		// Do something with the selected menu item
		if (menuItemId == R.id.cm_follows_create) {
			// Each handled action runs its task against the displayed user's id and returns true
			// to consume the selection; any other id falls back to the base class.
			taskFollowsCreate(displayedUser.getId());
			return true;
		} else if (menuItemId == R.id.cm_follows_destroy) {
			taskFollowsDestroy(displayedUser.getId());
			return true;
		} else if (menuItemId == R.id.cm_users_block_create) {
			taskUsersBlockCreate(displayedUser.getId());
			return true;
		} else if (menuItemId == R.id.cm_users_block_destroy) {
			taskUsersBlockDestroy(displayedUser.getId());
			return true;
		} else if (menuItemId == R.id.cm_flags_user_create) {
			taskFlagsUserCreate(displayedUser.getId());
			return true;
		}

		else
			return super.onOptionsItemSelected(item);
	}

	public void btnUserbarClicked(View view) {
		this.displayDialogUserOptions();
	}

	/********************************************
	 * GENERAL LISTENERS
	 *******************************************/

	public void onBtnServicesClicked(View view) {
		Log.i("UsersShowListActivity", "onBtnServicesClicked");
		// In mashup mode this opens the services dialog; otherwise it closes the screen.
		if (isMashup)
			dialogServices();
		else {
			finish();
		}

	}

}
