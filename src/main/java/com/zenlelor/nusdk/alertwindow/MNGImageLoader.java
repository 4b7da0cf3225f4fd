/*
 * Loads images by URL on a pool of three threads and keeps the decoded bitmaps in a synchronized
 * map. A target then applies each bitmap on the main thread through mainHandler. DisplayImage sets
 * the ImageView and then notifies NAWMngView. DrawBackground sets a tiled background built by
 * NAWMngView. CacheImage only fills the cache. download is synchronized, so downloads run one at a
 * time, and it checks the cache again, so one URL is fetched once even when requested twice at the
 * same time.
 */
package com.zenlelor.nusdk.alertwindow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zenlelor.util.log.UtilLog;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads the MNG list's images by URL off the main thread, keeps them in memory and sets them on the main thread.
 */
public class MNGImageLoader
{
	private interface Target
	{
		/**
		 * Called on the main thread and only with a non-null bitmap.
		 */
		void set(Bitmap bmp);
	}

	private final Map<String, Bitmap> memoryCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	private final ExecutorService executor = Executors.newFixedThreadPool(3);
	private final Handler mainHandler;

	public MNGImageLoader(Context context)
	{
		mainHandler = new Handler(context.getMainLooper());
	}

	public void CacheImage(String url)
	{
		load(url, null);
	}

	public void DisplayImage(String url, final ImageView iv)
	{
		load(url, new Target()
		{
			public void set(Bitmap bmp)
			{
				iv.setImageBitmap(bmp);
				NAWMngView.imageLoaded(iv);
			}
		});
	}

	public void DrawBackground(String bgUrl, final int bgFlag, final RelativeLayout item, final int w, final int h)
	{
		load(bgUrl, new Target()
		{
			public void set(Bitmap bmp)
			{
				item.setBackgroundDrawable(NAWMngView.getTiledBitmap(bmp, bgFlag, w, h));
			}
		});
	}

	public void clearMemoryCache()
	{
		memoryCache.clear();
	}

	private void load(final String url, final Target target)
	{
		// A null or empty URL is ignored and the target is never called.
		if (url == null || url.length() == 0)
			return;
		executor.execute(new Runnable()
		{
			public void run()
			{
				// A quick check without the loader's lock; a miss falls through to download, which
				// checks again.
				Bitmap cached = memoryCache.get(url);
				final Bitmap bmp = cached != null ? cached : download(url);
				// A failed download, or a prefetch with no target, posts nothing.
				if (bmp == null || target == null)
					return;
				mainHandler.post(new Runnable()
				{
					public void run()
					{
						target.set(bmp);
					}
				});
			}
		});
	}

	private synchronized Bitmap download(String url)
	{
		// A request that waited on the lock finds the bitmap the previous download stored.
		Bitmap bmp = memoryCache.get(url);
		if (bmp != null)
			return bmp;
		try
		{
			InputStream is = new URL(url).openStream();
			try
			{
				bmp = BitmapFactory.decodeStream(is);
			} finally
			{
				is.close();
			}
		} catch (Exception e)
		{
			UtilLog.w("NAW_DEBUG", "MNG image not loaded: " + url + " " + e);
			return null;
		}
		// A failed decode gives null, which is not cached, so a later request tries again.
		if (bmp != null)
			memoryCache.put(url, bmp);
		return bmp;
	}
}
