/*
 * Lists items for one of three sub-tabs, realtime, friends and forum, under a message bar whose
 * text and buttons follow the selected tab. Choosing a tab clears the list and resets the page to
 * 1; taskItemsIndex then builds the request through setRequest and fetches it. The friends tab
 * fetches only when checkSession succeeds. setRequest records the logged-in login, and onResume
 * compares against it to reload the friends tab when the account has changed. The loaded list is
 * shared with RenroraTabActivity through updateRenroraTabItems.
 */
package com.renrora.android.engine;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.renrora.api.RenroraResponse;

public class FriendsListActivity extends RenroraListActivity {

  protected Button btnFriends;
  protected Button btnRealtime;
  protected Button btnForum;
  protected Button btnInviteFollowContact;
  protected Button btnUserSearch;
  protected LinearLayout llFriendsTab;

  /**
   * Holds realtime, friends or forum. setRequest, taskItemsIndex and updateMessagebar each branch
   * on it, and it starts on realtime to match the default selected button.
   */
  protected String currentSubTab = "realtime";

  /**
   * Login seen when the last request was built; null until then.
   */
  protected String strCurrentUserLogin;

  protected static final int CODE = 2;

  public FriendsListActivity() {
    iMainLayout = R.layout.friends_tab;
    mIntItemsList = R.id.lvFriendsItems;
    blDetectBackButton = true;
  }

  @Override
  public void onCreate(Bundle icicle) {
    super.onCreate(icicle);

    llFriendsTab = (LinearLayout) findViewById(R.id.llFriendsTab);
    vgAd = llFriendsTab;

    btnFriends = (Button) findViewById(R.id.btnFriends);
    btnRealtime = (Button) findViewById(R.id.btnRealtime);
    btnForum = (Button) findViewById(R.id.btnForum);

    // Message Bar Btns
    btnUserSearch = (Button) vMessageBar.findViewById(R.id.btnMessageBarUserSearch);
    // Like the search button above, this one lives inside the message bar view, not the main
    // layout.
    btnInviteFollowContact = (Button) vMessageBar.findViewById(R.id.btnMessageBarInviteFollowContact);

    // Default Selected Button
    setSelected(btnRealtime);

    // Default loading at Realtime state
    taskItemsIndex();
    updateMessagebar();
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  public void onSubTabClicked(View v) {
    setSelected(v);
    // The old rows are cleared and the page reset before the tab changes, so the next fetch starts
    // from page 1 of the new tab.
    items.clear(); // Remove old data
    itemAdapter.notifyDataSetChanged();

    currentPageItems = 1;

    int id = v.getId();
    // A view with any other id keeps the current tab but still refetches it from page 1.
    if(id == R.id.btnRealtime) {
      currentSubTab = "realtime";
    }
    else if(id == R.id.btnFriends) {
      currentSubTab = "friends";
    }
    else if(id == R.id.btnForum) {
      currentSubTab = "forum";
    }

    updateMessagebar();
    taskItemsIndex();
  }

  @Override
  public void onResume() {
    super.onResume();

    // Example: the friends tab was loaded for login A, then the account switches to B. On resume
    // the logins differ, so the list is cleared and refetched from page 1. Other tabs are not
    // reloaded here.
    if(currentSubTab.equals("friends") && renrora.isSessionValid() && !renrora.getLogin().equals(strCurrentUserLogin)) {
      items.clear();
      itemAdapter.notifyDataSetChanged();
      currentPageItems = 1;
      strCurrentUserLogin = renrora.getLogin();
      taskItemsIndex();
    }

    updateMessagebar();
  }

  public void onBtnInviteFollowContactsClicked(View v) {
    Intent intent = new Intent(this, InviteActivity.class);
    // regiter extra in boundle
    Bundle bundle = new Bundle();
    // InviteActivity reads screen1 and screen2 from these extras.
    intent.putExtra("screen1", "invite");
    intent.putExtra("screen2", "follow");
    intent.putExtras(bundle);
    startActivity(intent);
  }

  @Override
  public void postExecuteItemsIndex(RenroraResponse response) {
    super.postExecuteItemsIndex(response);
    // The load-more button is shown once any items are present, after the superclass has handled
    // the response.
    if(items.size() > 0) {
      btnLoadMoreItems.setVisibility(View.VISIBLE);
    }
  }

  public void updateMessagebar() {
    // Both buttons are hidden first and at most one is shown again, so switching tabs never leaves
    // a button from the previous tab visible.
    btnUserSearch.setVisibility(View.GONE);
    btnInviteFollowContact.setVisibility(View.GONE);

    if(currentSubTab.equals("friends")) {
      // if user CurrentUser not logged-in => display message to connect
      if(renrora.isSessionValid()) {
        tvMessageBar.setText(Html.fromHtml("Voici les dernières contributions de <b>vos amis</b> !"));
        btnInviteFollowContact.setVisibility(View.VISIBLE);
      }
      else {
        tvMessageBar.setText(Html.fromHtml("Vous devez <b>vous connecter</b> pour vous faire des amis."));
      }
    }
    else if(currentSubTab.equals("realtime")) {
      tvMessageBar.setText(Html.fromHtml("<b>Dernières</b> contributions à modérer grâce aux votes et signalements."));
    }
    else if(currentSubTab.equals("forum")) {
      tvMessageBar.setText(Html.fromHtml("Voici les contributions qui <b>font parler</b>."));
    }
  }

  public void onBtnUserSearchClicked(View v) {
    Intent intent = new Intent(this, SearchUsersListActivity.class);
    startActivity(intent);
  }

  public void setSelected(View v) {
    btnFriends.setSelected(false);
    btnForum.setSelected(false);
    btnRealtime.setSelected(false);
    v.setSelected(true);
  }

  @Override
  public void setRequest() {
    Bundle params = new Bundle();

    if(currentSubTab.equals("friends")) {
      // The friends tab asks the current user's resource for items from the users they follow.
      renrora.setResource(renrora.getUriCurrentUser());
      params.putString("follow", "followings");
      params.putString("items", "true");
    }
    else if(currentSubTab.equals("realtime")) {
      renrora.setResource("/api/items.xml");
      params.putString("since", "realtime");
    }
    else if(currentSubTab.equals("forum")) {
      renrora.setResource("/api/items.xml");
      params.putString("since", "forum");
    }

    // Paging applies to every tab: page comes from currentPageItems and per_page from a string
    // resource.
    params.putString("page", String.valueOf(currentPageItems));
    params.putString("per_page", getResources().getString(R.string.per_page));
    renrora.setParams(params);
    renrora.setMethod("GET");

    // Set current user login. Used to force Friends Tab refresh if necessary.

    this.strCurrentUserLogin = this.renrora.getLogin();
  }

  @Override
  public void taskItemsIndex() {

    // Only the forum tab makes the adapter use the updated-at time.
    if(currentSubTab.equals("forum")) {
      itemAdapter.setUseUpdatedAt(true);
    }
    else {
      itemAdapter.setUseUpdatedAt(false);
    }

    // If user is on friends subTab, check session to refresh session else ignore condition
    if((currentSubTab.equals("friends") && checkSession()) || !currentSubTab.equals("friends")) {
      // Reached for any tab other than friends, or for friends when checkSession passes;
      // checkSession is evaluated only on the friends tab.
      super.taskItemsIndex();

      // An ad is shown only when a fetch actually starts.
      displayAd();
    }
    else {
      // if not logged-in => hide show more btn
      btnLoadMoreItems.setVisibility(View.GONE);

    }

    // Tracking runs whether or not a fetch started; the path ends in the page number, for example
    // friends/2 for the second page.
    if(RenroraTabActivity.tracker != null) RenroraTabActivity.tracker.trackPageView("/" + appVersion + "/" + appName + "/friends/" + currentPageItems);
  }

  @Override
  public void updateRenroraTabItems() {
    // Assigns the same list object, so later changes to items are visible through the static
    // field.
    RenroraTabActivity.friendsItems = items;
  }
}
