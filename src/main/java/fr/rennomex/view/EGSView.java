package fr.rennomex.view;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;

import fr.rennomex.EGSInstance;
import fr.rennomex.ESGMediaStaticURL;
import fr.rennomex.dialog.EGSDialog;
import fr.rennomex.io.FileUtils;
import fr.rennomex.io.HttpClient;

/**
 * Shows an ad's media: an image, or an HTML page sent as a zip and shown in a WebView. A tap on the
 * image, or a link in the page, opens the link; an inter:// link opens the interstitial it names.
 * In a dialog, opening a link closes the dialog.
 */
public class EGSView extends FrameLayout implements View.OnClickListener {

	private Activity activity;
	private EGSInstance instance;
	private EGSDialog dialog;
	private String link;

	/**
	 * @param dialog the dialog that holds this view, or null
	 */
	public EGSView(Activity activity, EGSInstance instance, EGSDialog dialog) {
		super(activity);
		this.activity = activity;
		this.instance = instance;
		this.dialog = dialog;
		setOnClickListener(this);
	}

	/**
	 * Shows the media stored in the file by its content type; with no media the view stays empty.
	 */
	public void setContent(File media, String contentType, String link) {
		removeAllViews();
		this.link = link;
		if (media == null || contentType == null)
			return;
		if (contentType.startsWith(HttpClient.ZIP_FILECONTENTTYPE)) {
			File dir = new File(media.getPath() + "_html");
			File[] files = dir.listFiles();
			if (files != null)
				for (File file : files)
					if (file.getName().endsWith("html"))
						file.delete();
			FileUtils.unZipspec(media.getPath(), dir.getPath());
			File page = media;
			files = dir.listFiles();
			if (files != null)
				for (File file : files)
					if (file.getName().endsWith("html"))
						page = file;
			WebView web = new WebView(activity);
			web.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					open(url);
					return true;
				}
			});
			web.loadUrl(Uri.fromFile(page).toString());
			addView(web);
		} else if (contentType.startsWith("image/")) {
			ImageView image = new ImageView(activity);
			image.setAdjustViewBounds(true);
			image.setImageBitmap(FileUtils.optimizedBitmap(activity, media.getPath()));
			addView(image);
		}
	}

	public void onClick(View v) {
		open(link);
	}

	private void open(String url) {
		if (url == null)
			return;
		if (ESGMediaStaticURL.isIntertitialLink(url)) {
			String[] ids = ESGMediaStaticURL.filterInterURL(url).split("-");
			try {
				instance.startInterstitial(activity, Integer.parseInt(ids[0]), Integer.parseInt(ids[1]));
			} catch (RuntimeException e) {
				EGSInstance.log("Bad interstitial link: " + url);
			}
		} else
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ESGMediaStaticURL.getLinkURL(url))));
		if (dialog != null)
			dialog.dismiss();
	}
}
