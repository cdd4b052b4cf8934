package com.renrora.android.engine;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

/**
 * Shows an item's image full screen: the bundle's "original", with "medium" while it loads or when
 * there is none. A tap closes it.
 */
public class ImageFull extends Activity {

	protected ImageView ivImage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_full);

		ivImage = (ImageView) findViewById(R.id.itemFullImage);
		ivImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			return;
		}
		String medium = extras.getString("medium");
		String original = extras.getString("original");
		if (RenroraTabActivity.imageLoader == null) {
			RenroraTabActivity.imageLoader = new ImageLoader(getBaseContext());
		}
		if (medium != null && medium.length() > 0) {
			RenroraTabActivity.imageLoader.DisplayImage(medium, ivImage);
		}
		if (original != null && original.length() > 0) {
			new OriginalTask().execute(original);
		}
	}

	/**
	 * Takes the view's tag for the original, so a medium image arriving later doesn't cover it.
	 */
	protected class OriginalTask extends AsyncTask<String, Void, Bitmap> {
		private String url;

		protected Bitmap doInBackground(String... params) {
			url = params[0];
			return RenroraTabActivity.imageLoader.getBitmap(url);
		}

		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap != null) {
				ivImage.setTag(url);
				ivImage.setImageBitmap(bitmap);
			}
		}
	}
}
