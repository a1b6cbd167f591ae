/*
 * Loads photos from URLs into ImageViews through a memory cache, a disk cache in the app's cache
 * folder and three worker threads. DisplayImage records which url each view wants and either shows
 * a cached bitmap at once or queues load; load downloads to disk when needed and decode
 * downsamples it, and the bitmap is posted to the main thread only if the view still wants that
 * url.
 */
package co.vallemex.tiniroom.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads photos from http URLs into ImageViews in the background. Caches and the view to URL
 * bookkeeping are shared by all instances, since callers create one per call.
 */
public class ImageLoader {

	/**
	 * Capped at an eighth of the heap limit, counted in KB: a 256 MB maxMemory gives 32768 KB, and
	 * sizeOf charges each bitmap its byte count / 1024.
	 */
	private static final LruCache<String, Bitmap> sMemCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap b) {
			return b.getByteCount() / 1024;
		}
	};
	private static final ExecutorService sPool = Executors.newFixedThreadPool(3);
	private static final Map<ImageView, String> sViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

	private Handler mHandler;
	private File mCacheDir;
	private int mMaxSize;

	public ImageLoader(Context ct) {
		mHandler = new Handler(Looper.getMainLooper());
		mCacheDir = new File(ct.getCacheDir(), "images");
		mCacheDir.mkdirs();
		DisplayMetrics dm = ct.getResources().getDisplayMetrics();
		// The screen's shorter side, which decode uses as the smallest side a downsampled photo
		// may have.
		mMaxSize = Math.min(dm.widthPixels, dm.heightPixels);
	}

	/**
	 * Shows the photo at url in view. The placeholder, if given, shows while loading and on
	 * failure; a null or empty url only sets the placeholder.
	 */
	public void DisplayImage(final String url, final ImageView view, Integer placeholder) {
		if (url == null || url.length() == 0) {
			// Removing the entry keeps a load still running for the view's previous url from
			// replacing the placeholder.
			sViews.remove(view);
			if (placeholder != null) view.setImageResource(placeholder);
			return;
		}
		sViews.put(view, url);
		Bitmap b = sMemCache.get(url);
		if (b != null) {
			view.setImageBitmap(b);
			return;
		}
		if (placeholder != null) view.setImageResource(placeholder);
		sPool.submit(new Runnable() {
			@Override
			public void run() {
				final Bitmap bmp = load(url);
				if (bmp == null) return;
				sMemCache.put(url, bmp);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// A recycled view may want another photo by now.
						if (url.equals(sViews.get(view))) view.setImageBitmap(bmp);
					}
				});
			}
		});
	}

	private Bitmap load(String url) {
		// The disk file is named by the url's hashCode, so a file left by an earlier load is
		// decoded without a network request.
		File f = new File(mCacheDir, String.valueOf(url.hashCode()));
		try {
			if (!f.exists()) {
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(15000);
				InputStream is = conn.getInputStream();
				// Written under a name of this thread, then renamed, so two loads of one url
				// never mix their bytes.
				File tmp = new File(mCacheDir, f.getName() + "." + Thread.currentThread().getId());
				OutputStream os = new FileOutputStream(tmp);
				byte[] buf = new byte[8192];
				int n;
				while ((n = is.read(buf)) != -1) os.write(buf, 0, n);
				os.close();
				is.close();
				conn.disconnect();
				tmp.renameTo(f);
			}
			return decode(f);
		} catch (Exception e) {
			Log.e("ImageLoader", "load " + url + ": " + e);
			// Deleting the cached file makes the next call for this url download again; returning
			// null leaves the placeholder showing.
			f.delete();
			return null;
		}
	}

	/** Decodes f, halving its size while both sides stay at least the screen width. */
	private Bitmap decode(File f) throws IOException {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		decode(f, o);
		int scale = 1;
		while (o.outWidth / (scale * 2) >= mMaxSize && o.outHeight / (scale * 2) >= mMaxSize) scale *= 2;
		o = new BitmapFactory.Options();
		o.inSampleSize = scale;
		Bitmap b = decode(f, o);
		// An undecodable file is dropped so the next call downloads it again.
		if (b == null) f.delete();
		return b;
	}

	private Bitmap decode(File f, BitmapFactory.Options o) throws IOException {
		InputStream is = new BufferedInputStream(new FileInputStream(f));
		Bitmap b = BitmapFactory.decodeStream(is, null, o);
		is.close();
		return b;
	}
}
