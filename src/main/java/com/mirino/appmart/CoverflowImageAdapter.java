package com.mirino.appmart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Supplies one 125x125 ImageView per App to a Gallery. Each view shows a placeholder until its
 * featured icon is downloaded and redrawn with a reflection.
 */
public class CoverflowImageAdapter extends BaseAdapter {
    int mGalleryItemBackground;
    private Context mContext;
    
    private List<App> coverList;
    private CoverHolder[] coverHolders;

    /**
     * Shared by all adapter instances. Soft references let the GC reclaim bitmaps, so a cached key
     * can still need a reload.
     */
    static Map<String, SoftReference<Bitmap>> iconsCache;
	  
    public CoverflowImageAdapter(Context c, List<App> coverList) {
          mContext = c;
          this.coverList = coverList;
          // The holder count is fixed here and getCount returns it, so adding to or removing from
          // coverList later is not reflected.
          coverHolders = new CoverHolder[coverList.size()];
    }

    @Override
	public int getCount() {
          return coverHolders.length;
    }

    @Override
	public Object getItem(int position) {
          return coverList.get(position);
    }

    @Override
	public long getItemId(int position) {
          return position;
    }

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
          
          // Holders are reused per position, but every call builds a new ImageView and starts a
          // new download.
          if (coverHolders[position] == null) {
        	  coverHolders[position] = new CoverHolder();
          }
          
          CoverHolder holder = coverHolders[position];
          holder.icon = new ImageView(mContext);
          holder.title = coverList.get(position).getTitle();
          holder.iconUrl = coverList.get(position).getFeaturedIcon();
          holder.app = coverList.get(position);
          
          holder.icon.setLayoutParams(new Gallery.LayoutParams(125, 125));
          holder.icon.setTag(holder);
          holder.icon.setImageResource(R.drawable.bluestacks_icon);
          holder.bitmap = holder.icon.getDrawingCache();
          holder.icon.setPadding(0, 10, 0, 0);
          new BitmapDownloaderAsync().execute(holder);
          return holder.icon;
    }

    /**
     * Halves with each step from the centre: offset 0 gives 1, ±1 gives 0.5, ±2 gives 0.25.
     */
    public float getScale(boolean focused, int offset) {
        /* Formula: 1 / (2 ^ |offset|) */
        return Math.max(0, 1.0f / (float)Math.pow(2, Math.abs(offset)));
    }
    
	class BitmapDownloaderAsync extends AsyncTask<CoverHolder, Void, CoverHolder> {

		@Override
		protected CoverHolder doInBackground(CoverHolder... params) {
			CoverHolder holder = params[0];
			 // Runs off the UI thread. The prefix must match the one stripped in
			 // MyContentProvider.getDataPathForUrl, or the bundled asset copy is never found.
			 Bitmap bitmap = getBitmapFromUrl("http://vendor.example/apps/" + holder.app.getFeaturedIcon());
			 // On failure the holder keeps whatever bitmap it already had.
			 if (bitmap != null) {
		        holder.bitmap = bitmap;
			 }
			 return holder;
		}
		
		@Override
		protected void onPostExecute(CoverHolder result) {
			super.onPostExecute(result);
			// Runs on the UI thread, so the ImageView may be touched here.
			createReflectedImages(result);
		}
		 
		/**
		 * For a 100x100 icon the result is 150 tall: rows 0–99 hold the original, rows 100–103 the
		 * gap, and the flipped lower half is drawn from row 104.
		 */
		public void createReflectedImages(CoverHolder coverHolder) {
		    //The gap we want between the reflection and the original image
		    final int reflectionGap = 4;

		    Bitmap originalImage = coverHolder.bitmap;
		    
		    // When no bitmap is available, the view keeps the placeholder.
		    if (originalImage != null) {
			    int width = originalImage.getWidth();
			    int height = originalImage.getHeight();
		
			    //This will not scale but will flip on the Y axis
			    Matrix matrix = new Matrix();
			    matrix.preScale(1, -1);
		
			    //Create a Bitmap with the flip matrix applied to it.
			    //We only want the bottom half of the image.
			    Bitmap reflectionImage = Bitmap.createBitmap(originalImage, 0, height/2, width, height/2, matrix, false);
		
			    //Create a new bitmap with same width but taller to fit reflection
			    Bitmap bitmapWithReflection = Bitmap.createBitmap(width, (height + height/2), Bitmap.Config.ARGB_8888);
		
			    //Create a new Canvas with the bitmap that's big enough for
			    //the image plus gap plus reflection
			    Canvas canvas = new Canvas(bitmapWithReflection);
			    //Draw in the original image
			    canvas.drawBitmap(originalImage, 0, 0, null);
			    //Draw in the gap
			    Paint deafaultPaint = new Paint();
			    canvas.drawRect(0, height, width, height + reflectionGap, deafaultPaint);
			    //Draw in the reflection
			    canvas.drawBitmap(reflectionImage,0, height + reflectionGap, null);
		
			    //Create a shader that is a linear gradient that covers the reflection
			    Paint paint = new Paint();
			    // With DST_IN, the gradient scales the reflection's alpha from partly opaque at
			    // its top to fully transparent at its bottom.
			    LinearGradient shader = new LinearGradient(0, originalImage.getHeight(), 0, 
			     bitmapWithReflection.getHeight() + reflectionGap, 0x70ffffff, 0x00ffffff, 
			     Shader.TileMode.CLAMP);
			    //Set the paint to use this shader (linear gradient)
			    paint.setShader(shader);
			    //Set the Transfer mode to be porter duff and destination in
			    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			    //Draw a rectangle using the paint with our linear gradient
			    canvas.drawRect(0, height, width, 
			     bitmapWithReflection.getHeight() + reflectionGap, paint); 
		
			    // CENTER_INSIDE shrinks the taller bitmap to fit the 125x125 view without
			    // cropping.
			    coverHolder.icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		        coverHolder.icon.setImageBitmap(bitmapWithReflection);    
		        coverHolder.icon.setImageDrawable(coverHolder.icon.getDrawable());
		        // The cast holds because setImageBitmap wraps the bitmap in a BitmapDrawable.
		        BitmapDrawable drawable = (BitmapDrawable) coverHolder.icon.getDrawable();
		        drawable.setAntiAlias(true);
		    }
		
		}

	}
	
	/**
	 * Returns null if the resource cannot be opened or decoded. Only non-null bitmaps are cached.
	 */
	public Bitmap getBitmapFromUrl(String url) {
	    Bitmap bitmap = null;
	    if (iconsCache == null) {
	    	iconsCache = new TreeMap<String, SoftReference<Bitmap>>();
	    }
	    
	    // see if the URL was cached before 
	    if (iconsCache.get(url) != null) {
	    	// The soft reference may already be cleared, so an entry can exist without a bitmap.
	    	bitmap = iconsCache.get(url).get();
	    	if (bitmap != null) {
	    		return bitmap;
	    	}
	    	
		    // if there is anything in cache and we couldn't resolve the URL to bitmap,
		    // this must be a gc'ang issue, so lets remove this key from cache
	    	iconsCache.remove(url);
	    }
	    
	    try {
	    	
	    	MyContentProvider httpClient = new MyContentProvider(mContext.getResources());
	    	// getResource returns null on a non-200 response, so the close is guarded.
	    	InputStream is = httpClient.getResource(url);    
	    	bitmap = BitmapFactory.decodeStream(is);
	    	if (is != null) {
	    		is.close();
	    	}
	    } catch (MalformedURLException e) {
	    	e.printStackTrace();
	    } catch (IOException e) {
	    	e.printStackTrace();
	    } 
	    
	    if (bitmap != null) {
    		iconsCache.put(url, new SoftReference<Bitmap>(bitmap));
	    }
	    
	    return bitmap;
	}

	/**
	 * Per-position state handed to the download task and back to the UI thread.
	 */
	public class CoverHolder {
		public String title;
		public ImageView icon;
		public String iconUrl;
		public Bitmap bitmap;
		public App app;
	}

}
