package com.renrora.android.engine;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

public class RenroraAppsActivity extends Activity {
	private WebView mWebView;

	private boolean isOrangeMarket = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.waluuapps_tab);

		mWebView = (WebView) findViewById(R.id.WaluuappsWebView);

		// JavaScript is enabled for pages shown in the WebView.
		mWebView.getSettings().setJavaScriptEnabled(true);

		Log.i("RenroraAppsActivity", "ActivityHelper.isMashup(this) = " + ActivityHelper.isMashup(this));

		isOrangeMarket = ActivityHelper.isOrangeMarket(this);
		if (!isOrangeMarket) // use market://
		{
			// Mashup builds open a market search. Other builds open the details page of a single
			// app.
			if (ActivityHelper.isMashup(this)) {
				// URL du contenu à afficher
				String url = "market://search?q=waluu&c=apps&safe=0&so=1&sort=0";
				// Creation de l'intention
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// On fournit à l'intention son contenu
				intent.setData(Uri.parse(url));
				// On l'execute et on ouvre l'activité adéquat au contenu; sans market, la page web
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					mWebView.loadUrl("http://www.community.example/pages/about");
				}
			} else {
				String url = "market://details?id=com.renrora.android.renrora9";
				// Creation de l'intention
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// On fournit à l'intention son contenu
				intent.setData(Uri.parse(url));
				// On l'execute et on ouvre l'activité adéquat au contenu; sans market, la page web
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					mWebView.loadUrl("http://www.community.example/pages/about");
				}
			}

		} else {
			mWebView.loadUrl("http://www.community.example/pages/about");
		}

	}
}
