/*
 * Lists users from any API resource given by the launching intent, one page at a time. onCreate
 * reads the host, resource, a query string and an optional HTML message, turns the query string
 * into request parameters, and starts the first load. taskUsersIndex writes host, resource,
 * parameters and the current page to the shared renrora and runs the background task.
 * postExecuteUsersIndex either closes the screen on failure or shows the load-more button again.
 * The load-more and refresh buttons change the page counter and call taskUsersIndex again.
 */
package com.renrora.android.engine;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;

import com.renrora.api.RenroraResponse;

public class UsersIndexListActivity extends RenroraListActivity
{
    public final static String  TAG           = "UsersIndexActivity";
    protected  Bundle params;
    /**
     * One-based page number sent as "page"; load more raises it and refresh resets it to 1.
     */
    protected int               currentPageUsers = 1;
    protected String            host    = "";
    protected String            resource    = "";
    protected String            message     = "";
    
    public UsersIndexListActivity() {
        super();
        iMainLayout = R.layout.users_index;
        mIntUsersList = R.id.lvUsersIndex;

    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        users.clear();
        
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // These defaults hold only when the intent has no extras; with extras, each field takes
        // whatever the extras hold for its key.
        host = "www.renrora.com";
        resource = "";
        message = "";
        String queryString = "";
        if (extras != null)
        {
            host = extras.getString("host");
            resource = extras.getString("resource");
            queryString = extras.getString("params");
            message = extras.getString("message");
        }

        this.params = new Bundle();
        // Without a resource there is nothing to fetch, so the screen closes at once.
        if (resource == null || resource.equals(""))
        {
            finish();
        } else
        {
            if (queryString != null && !queryString.equals(""))
            {
                // Splits "a=1&b=x%20y" into a="1" and b="x y"; pieces without exactly one "=",
                // such as "flag" or "a=b=c", are skipped.
                String[] arrParams = queryString.split("&");
                Log.d(TAG, arrParams[0]);
                for (int i = 0; i < arrParams.length; i++)
                {
                    String[] param = arrParams[i].split("=");
                    if (param.length == 2)
                    {
                        Log.d(TAG, "params.putString" + param[0] + " " + param[1]);
                        this.params.putString(param[0], Uri.decode(param[1]));    
                    }
                }
            }
            
            Log.d(TAG, "Message " + message);
            if (message != null && message.length() > 0)
            {
                vMessageBar.setVisibility(View.VISIBLE);
                tvMessageBar.setText(Html.fromHtml(message));
            }

            taskUsersIndex();
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    public void onUsersIndexLoading()
    {
        // The full loading panel appears only for the first page; later pages only show the small
        // spinner in place of the load-more button.
        if (currentPageUsers < 2 && rlLoading != null)
        {
            rlLoading.setVisibility(View.VISIBLE);
            vLoadMoreUsers.setVisibility(View.GONE);
        }
        pbLoadMoreUsers.setVisibility(View.VISIBLE);
        btnLoadMoreUsers.setVisibility(View.GONE);
    }

    

    @Override
    public void onBtnServicesClicked(View view)
    {
        finish();
    }

    @Override
    public void onBtnLoadMoreClicked(View view)
    {
        currentPageUsers ++;
        taskUsersIndex();
    }

    @Override
    public void refresh()
    {
        currentPageUsers = 1;
        users.clear();
        taskUsersIndex();
    }

    public void taskUsersIndex()
    {
        renrora.setHost(host);
        renrora.setResource(resource);
        // The page is set again on every call, so the same params bundle carries the current page
        // number each time.
        params.putString("page", String.valueOf(currentPageUsers));
        renrora.setParams(params);
        renrora.setMethod("GET");
        // The loading views are switched on right after the task starts; postExecuteUsersIndex
        // switches them back.
        new BackgroundTask().execute(72);
        onUsersIndexLoading();
    }

    @Override
    public boolean postExecuteUsersIndex(RenroraResponse response)
    {
        boolean res = super.postExecuteUsersIndex(response);
        // A failed load closes the screen, on later pages as well as the first.
        if (!res)
        {
            finish();
        } else
        {
            vLoadMoreUsers.setVisibility(View.VISIBLE);
            pbLoadMoreUsers.setVisibility(View.GONE);
            btnLoadMoreUsers.setVisibility(View.VISIBLE);
        }
        return res;
    }
}
