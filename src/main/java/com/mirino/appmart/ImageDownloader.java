package com.mirino.appmart;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads the market tiles' icons off the UI thread through MyContentProvider, so the bundled copy
 * is used first. Decoded bitmaps are kept by url; the view shows the default icon until its own
 * bitmap arrives, and a recycled view that was asked for another url since keeps that one.
 */
public class ImageDownloader {
	private static final String TAG = "ImageDownloader";

	private Bitmap defaultIcon;
	private Resources resources;
	private Map<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();
	/**
	 * Weak keys keep a view discarded by its list from staying reachable through this map.
	 */
	private Map<ImageView, String> wanted = new WeakHashMap<ImageView, String>();

	public ImageDownloader(Bitmap defaultIcon, Resources resources) {
		this.defaultIcon = defaultIcon;
		this.resources = resources;
	}

	public void download(final String url, final ImageView imageView) {
		// Recorded before the cache check, so a load still running for this view's previous url
		// sees a different url and leaves the view alone.
		wanted.put(imageView, url);
		Bitmap bitmap = bitmaps.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		// A recycled view would otherwise keep showing the previous tile's icon until this load
		// finishes.
		imageView.setImageBitmap(defaultIcon);
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				try {
					InputStream is = new MyContentProvider(resources).getResource(url);
					if (is != null) {
						try {
							return BitmapFactory.decodeStream(is);
						} finally {
							// Closed even when decoding throws.
							is.close();
						}
					}
				} catch (Exception e) {
					Log.w(TAG, "Could not load " + url, e);
				}
				// Null on a missing resource or any failure; onPostExecute ignores it, so the view
				// keeps the default icon and the next download tries again.
				return null;
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (bitmap == null) {
					return;
				}
				// Cached whether or not the view still wants it, so a later request for this url
				// is served at once.
				bitmaps.put(url, bitmap);
				// The view may have been asked for another url while this one loaded.
				if (url.equals(wanted.get(imageView))) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}.execute();
	}
}
