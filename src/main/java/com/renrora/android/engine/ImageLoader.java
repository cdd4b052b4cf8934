package com.renrora.android.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.renrora.api.Methods;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images by url with a memory cache and a file cache in the renrora folder. DisplayImage
 * loads off the UI thread and sets the bitmap only while the view's tag still holds the url, so a
 * recycled row never gets the picture of the row it showed before.
 */
public class ImageLoader {
	private static final String TAG = "ImageLoader";

	private final Map<String, SoftReference<Bitmap>> memoryCache = Collections
			.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
	private final ExecutorService executor = Executors.newFixedThreadPool(3);
	private final Handler handler = new Handler(Looper.getMainLooper());

	File cacheDir;

	public ImageLoader(Context context) {
		cacheDir = ActivityHelper.getRenroraDir(context);
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
	}

	/**
	 * The view keeps what it shows until the image arrives.
	 */
	public void DisplayImage(final String url, final ImageView imageView) {
		imageView.setTag(url);
		Bitmap bitmap = getFromMemory(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		executor.submit(new Runnable() {
			public void run() {
				final Bitmap bmp = getBitmap(url);
				handler.post(new Runnable() {
					public void run() {
						if (bmp != null && url.equals(imageView.getTag())) {
							imageView.setImageBitmap(bmp);
						}
					}
				});
			}
		});
	}

	/**
	 * From the memory cache, the file cache or the network, in that order; null when the image
	 * can't be had.
	 */
	public Bitmap getBitmap(String url) {
		if (url == null || url.length() == 0) {
			return null;
		}
		Bitmap bitmap = getFromMemory(url);
		if (bitmap != null) {
			return bitmap;
		}
		File f = new File(cacheDir, String.valueOf(url.hashCode()));
		if (f.exists()) {
			bitmap = BitmapFactory.decodeFile(f.getPath());
		}
		if (bitmap == null) {
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(30000);
				conn.setReadTimeout(30000);
				InputStream is = conn.getInputStream();
				// The folder may have been removed by "clear cache" since this loader was made.
				cacheDir.mkdirs();
				// Written aside then renamed, so another loader never decodes a half-written file.
				File part = File.createTempFile(f.getName(), null, cacheDir);
				OutputStream os = new FileOutputStream(part);
				Methods.CopyStream(is, os);
				os.close();
				is.close();
				part.renameTo(f);
				bitmap = BitmapFactory.decodeFile(f.getPath());
			}
			catch (Exception e) {
				Log.w(TAG, "getBitmap " + url + " : " + e);
			}
		}
		if (bitmap != null) {
			memoryCache.put(url, new SoftReference<Bitmap>(bitmap));
		}
		return bitmap;
	}

	private Bitmap getFromMemory(String url) {
		SoftReference<Bitmap> ref = memoryCache.get(url);
		return ref != null ? ref.get() : null;
	}
}
