/* Stand-in for the maker's in-house Android framework (com.eva.android.widget): loads pictures over
 * HTTP in the background, scaled down to the size asked for, keeps them in memory (by URL) and as files
 * in a cache folder; the caller gets a cached picture at once, or null and later its ImageCallBack on
 * the main thread. */
package com.eva.android.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Observer;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncBitmapLoader
{
	private static final ExecutorService LOADERS = Executors.newFixedThreadPool(3);

	private final Map<String, SoftReference<Bitmap>> imageCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>();
	private final String cachedDir;
	private final int maxCacheCount;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public interface ImageCallBack
	{
		void imageLoad(ImageView imageView, Bitmap bitmap);
	}

	/** cachedDir: folder for the files (ending in /), or null to keep pictures in memory only. */
	public AsyncBitmapLoader(String cachedDir)
	{
		this(cachedDir, 256);
	}

	/** maxCacheCount: how many pictures the memory cache holds before it is emptied. */
	public AsyncBitmapLoader(String cachedDir, int maxCacheCount)
	{
		this.cachedDir = cachedDir;
		this.maxCacheCount = maxCacheCount;
	}

	public Bitmap loadBitmap(ImageView imageView, String imageURL, ImageCallBack imageCallBack)
	{
		return loadBitmap(imageView, imageURL, null, imageCallBack, null, 0, 0, false);
	}

	public Bitmap loadBitmap(ImageView imageView, String imageURL, String fileName, ImageCallBack imageCallBack, int w, int h)
	{
		return loadBitmap(imageView, imageURL, fileName, imageCallBack, null, w, h, false);
	}

	/**
	 * fileName: the cache file's name (null: made from the URL); afterLoaded gets that name once a
	 * download is saved; w/h: the size to scale down to (0: as it is); ignoreFileCache: never read the
	 * cached file (for pictures that change under the same URL).
	 */
	public Bitmap loadBitmap(final ImageView imageView, final String imageURL, String fileName, final ImageCallBack imageCallBack
			, final Observer afterLoaded, final int w, final int h, boolean ignoreFileCache)
	{
		if (imageURL == null)
			return null;
		SoftReference<Bitmap> ref = imageCache.get(imageURL);
		if (ref != null && ref.get() != null)
			return ref.get();

		final File file = cachedDir == null ? null : new File(cachedDir, fileName != null ? fileName : UUID.nameUUIDFromBytes(imageURL.getBytes()).toString());
		if (file != null && !ignoreFileCache && file.exists())
		{
			Bitmap b = decode(file, w, h);
			if (b != null)
			{
				cache(imageURL, b);
				return b;
			}
		}

		LOADERS.execute(new Runnable()
		{
			@Override
			public void run()
			{
				final Bitmap b = download(imageURL, file, w, h);
				if (b == null)
					return;
				cache(imageURL, b);
				if (afterLoaded != null && file != null)
					afterLoaded.update(null, file.getName());
				mainHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (imageCallBack != null)
							imageCallBack.imageLoad(imageView, b);
					}
				});
			}
		});
		return null;
	}

	public void clearCache(String imageURL)
	{
		if (imageURL != null)
			imageCache.remove(imageURL);
	}

	private void cache(String url, Bitmap b)
	{
		if (imageCache.size() >= maxCacheCount)
			imageCache.clear();
		imageCache.put(url, new SoftReference<Bitmap>(b));
	}

	private static Bitmap download(String imageURL, File file, int w, int h)
	{
		try
		{
			HttpURLConnection con = (HttpURLConnection) new URL(imageURL).openConnection();
			con.setConnectTimeout(15000);
			con.setReadTimeout(30000);
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			byte[] data;
			try (InputStream in = con.getInputStream())
			{
				data = in.readAllBytes();
			}
			if (file != null)
			{
				file.getParentFile().mkdirs();
				try (FileOutputStream out = new FileOutputStream(file))
				{
					out.write(data);
				}
			}
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inSampleSize = sampleSize(data, w, h);
			return BitmapFactory.decodeByteArray(data, 0, data.length, o);
		}
		catch (Exception e)
		{
			Log.w("AsyncBitmapLoader", "loading " + imageURL + " failed: " + e);
			return null;
		}
	}

	private static Bitmap decode(File file, int w, int h)
	{
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), o);
		o.inSampleSize = scale(o.outWidth, o.outHeight, w, h);
		o.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(file.getAbsolutePath(), o);
	}

	private static int sampleSize(byte[] data, int w, int h)
	{
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, o);
		return scale(o.outWidth, o.outHeight, w, h);
	}

	private static int scale(int outW, int outH, int w, int h)
	{
		int s = 1;
		while (w > 0 && h > 0 && outW / (s * 2) >= w && outH / (s * 2) >= h)
			s *= 2;
		return s;
	}
}
