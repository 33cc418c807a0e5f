package com.bellera.utils;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads images off the UI thread, sets them on their view on the UI thread and keeps what it
 * downloaded by URL.
 */
public class DrawableLazyDownloader {
	private static final String TAG = DrawableLazyDownloader.class.getSimpleName();

	private final Map<String, Drawable> mCache = new HashMap<String, Drawable>();
	private final Handler mUiHandler = new Handler(Looper.getMainLooper());

	/**
	 * The placeholder, when not null, shows until the download ends; reload skips the kept copy.
	 */
	public void loadDrawable(final String url, final ImageView view, Drawable placeholder, boolean reload) {
		synchronized (mCache) {
			if (!reload && mCache.containsKey(url)) {
				view.setImageDrawable(mCache.get(url));
				return;
			}
		}
		if (placeholder != null) {
			view.setImageDrawable(placeholder);
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					InputStream in = new URL(url).openStream();
					final Drawable drawable;
					try {
						drawable = Drawable.createFromStream(in, url);
					} finally {
						in.close();
					}
					if (drawable != null) {
						synchronized (mCache) {
							mCache.put(url, drawable);
						}
						mUiHandler.post(new Runnable() {
							@Override
							public void run() {
								view.setImageDrawable(drawable);
							}
						});
					}
				} catch (Exception e) {
					Logger.e(TAG, "loadDrawable", e);
				}
			}
		}).start();
	}
}
