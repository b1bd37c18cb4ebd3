/*
 * Shows bitmaps from URLs in ImageViews, loading them on background threads through a disk cache
 * and an in-memory map of soft references. All instances share one static helper with three
 * workers, built by the first constructor. displayImage sets the bitmap at once on a memory hit;
 * otherwise it queues a request, and a worker loads it and posts it to the activity's UI thread.
 * Callers must set the view's tag to the URL as a String first, because loading and display happen
 * only while the tag still matches.
 */
package com.mirino.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Vector;

public class ImageManager {
	static ImageManagerHelper m_imh;

	public static String url2f(String url) {
		// Cache names come from the URL's hashCode, so two URLs with equal hash codes share one
		// file.
		return "i" + String.valueOf(url.hashCode()) + ".png";
	}

	public ImageManager(Context context, String dir) {
		File cacheDir;
		// External storage is used when mounted, else the app cache directory. Because m_imh is
		// built only once, dir matters only for the first instance.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED))
			cacheDir = new File(
					Environment.getExternalStorageDirectory(), dir);
		else
			cacheDir = context.getCacheDir();
		if (!cacheDir.exists())
			cacheDir.mkdirs();
		if (m_imh == null) {
			m_imh = new ImageManagerHelper(cacheDir, 3);
		}
	}

	public void displayImage(String url, Activity activity, ImageView imageView) {
		m_imh.displayImage(url, activity, imageView);
	}

	public String getURL(String url) {
		return m_imh.getURL(url);
	}

	// all the ImageManagers in the world will delegate to this. this will run
	// transparently.
	public class ImageManagerHelper {
		String TAG = "AAA/" + this.getClass().getSimpleName();
		private Map<String, SoftReference<Bitmap>> imageMap = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());

		private File cacheDir;
		private ImageQueue imageQueue = new ImageQueue();
		private Thread[] workers;
		private Thread imageLoaderThread;
		private int maxThreads;

		public ImageManagerHelper(File cacheDir, int nTH) {
			this.cacheDir = cacheDir;
			// A thread count below 1 is raised to 1. Every worker starts here and waits until
			// requests arrive.
			this.maxThreads = (nTH < 1) ? 1 : nTH;
			workers = new Thread[maxThreads];
			for (int i = 0; i < maxThreads; i++) {
				workers[i] = new Thread(new ImageQueueManager());
				workers[i].setPriority(Thread.NORM_PRIORITY - 1);
				workers[i].start();
			}
			imageLoaderThread = workers[0];
		}

		public void displayImage(String url, Activity activity,
				ImageView imageView) {
			// The entry may exist with its bitmap already collected, or may hold a null bitmap
			// from a failed load. Both cases queue a new load.
			if (imageMap.containsKey(url)
					&& imageMap.get(url).get() != null) {
				imageView.setImageBitmap(imageMap.get(url).get());
			} else {
				queueImage(url, activity, imageView);
				/* clearing the image right away to avoid showing old bitmaps */
				imageView.setImageDrawable(null);
			}
		}

		private void queueImage(String url, Activity activity,
				ImageView imageView) {
			ImageRef p = new ImageRef(url, activity, imageView);
			synchronized (imageQueue.imageRefs) {
				imageQueue.imageRefs.add(p);
				imageQueue.imageRefs.notifyAll();
			}
			// if thread not started. start
			if (imageLoaderThread.getState() == Thread.State.NEW)
				imageLoaderThread.start();
		}

		private Bitmap getBitmap(String url) {
			// The disk cache is tried first; on a miss the image is downloaded, decoded and
			// written back as PNG. If decoding yields null, compress throws inside writeFile,
			// which catches it, and null is returned.
			String filename = url2f(url);
			File f = new File(cacheDir, filename);
			Bitmap bitmap = BitmapFactory.decodeFile(f.getPath());
			if (bitmap != null) {
				return bitmap;
			}
			try {
				InputStream is = new URL(url).openConnection().getInputStream();
				bitmap = BitmapFactory.decodeStream(is);
				is.close();
				writeFile(bitmap, f);
				return bitmap;
			} catch (Exception ex) {
				Log.d(TAG, ex.toString());
				return null;
			}
		}

		private void writeFile(Bitmap bmp, File f) {
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(f);
				bmp.compress(Bitmap.CompressFormat.PNG, 80, out);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (out != null)
						out.close();
				} catch (Exception ex) {
				}
			}
		}

		/**
		 * Does the same lookup as getBitmap but returns the cached file's absolute path. It runs
		 * on the caller's thread, network fetch included, and returns null when the fetch fails.
		 */
		public String getURL(String url) {
			String filename = url2f(url);
			File f = new File(cacheDir, filename);
			Bitmap bitmap = BitmapFactory.decodeFile(f.getPath());
			if (bitmap != null) {
				return f.getAbsolutePath();
			} else {
				try {
					InputStream is = new URL(url).openConnection().getInputStream();
					bitmap = BitmapFactory.decodeStream(is);
					is.close();
					writeFile(bitmap, f);
					return f.getAbsolutePath();
				} catch (Exception ex) {
					Log.d(TAG, ex.toString());
				}
			}
			return null;
		}

		private class ImageQueue {
			// all threads are going access it. better be careful
			private Vector<ImageRef> imageRefs = new Vector<ImageRef>();

			/* clean all of the views from the queue */
			public void Clean(ImageView view) {
				// The index advances only when nothing was removed, so adjacent entries for the
				// same view are not skipped.
				for (int i = 0; i < imageRefs.size();) {
					if (imageRefs.get(i).imageView == view)
						imageRefs.remove(i);
					else
						++i;
				}
			}
		}

		private class ImageQueue2 {
			// all threads are going access it. better be careful
			private LinkedList<ImageRef> imageRefs = new LinkedList<ImageRef>();

			public void Clean(ImageView view) {
				for (int i = 0; i < imageRefs.size();) {
					if (imageRefs.get(i).imageView == view)
						imageRefs.remove(i);
					else
						++i;
				}
			}
		}

		private class ImageQueueManager implements Runnable {
			@Override
			public void run() {
				try {
					while (true) {
						// thread waits until there are images in the
						// queue to be retrieved
						synchronized (imageQueue.imageRefs) {
							// This is an if rather than a while, so a wakeup with an empty queue
							// falls through to the size check below and loops back.
							if (imageQueue.imageRefs.size() == 0) {
								imageQueue.imageRefs.wait();
							}
						}

						// When we have images to be loaded
						if (imageQueue.imageRefs.size() != 0) {
							ImageRef imageToLoad;

							synchronized (imageQueue.imageRefs) {
								// another worker woken by the same notifyAll may have taken it
								imageToLoad = imageQueue.imageRefs.isEmpty() ? null : imageQueue.imageRefs.remove(0);
							}

							if (imageToLoad == null) {
								continue;
							}

							// A request whose view tag no longer equals its URL is dropped. The
							// tag must be a String, since a ClassCastException is not caught here
							// and would end the worker.
							Object tag = imageToLoad.imageView.getTag();
							// Make sure we have the right view - thread safety
							// defender
							if (tag != null
									&& ((String) tag)
											.equals(imageToLoad.url)) {
								Bitmap bmp = getBitmap(imageToLoad.url);
								// A null bitmap is cached too; its SoftReference returns null, so
								// displayImage will queue that URL again.
								imageMap.put(imageToLoad.url,
										new SoftReference<Bitmap>(bmp));

								BitmapDisplayer bmpDisplayer = new BitmapDisplayer(
										bmp, imageToLoad.imageView, imageToLoad.url);
								imageToLoad.activity.runOnUiThread(bmpDisplayer);
							}
						}
						// The worker ends on interruption, either through this flag or through
						// wait throwing InterruptedException.
						if (Thread.interrupted())
							break;
					}
				} catch (InterruptedException e) {
				}
			}
		}

		private class BitmapDisplayer implements Runnable {
			Bitmap bitmap;
			ImageView imageView;
			String url;

			public BitmapDisplayer(Bitmap b, ImageView i, String u) {
				bitmap = b;
				imageView = i;
				url = u;
			}

			public void run() {
				// The tag is checked again on the UI thread because the view may have been rebound
				// after the worker loaded. Clearing it after display makes workers drop any other
				// queued request for this view.
				Object tag = imageView.getTag();
				/*
				 * if there is no tag do nothing, else if there is a tag but no
				 * bitmap reset image, else if the tag matches set image
				 */
				if (bitmap == null || tag == null) {
					if (tag != null)
						imageView.setImageDrawable(null);
				} else if (((String) tag).equals(url)) {
					imageView.setImageBitmap(bitmap);
					imageView.setTag(null); // mark it as displayed
				}
			}
		}

		private class ImageRef {
			public String url;
			public Activity activity;
			public ImageView imageView;

			public ImageRef(String _url, Activity _activity, ImageView _image) {
				url = _url;
				activity = _activity;
				imageView = _image;
			}
		}
	}
}
