/*
 * Keeps one process-wide instance, which getInstance returns once onCreate has run, together with
 * the Client built from it. On start it applies any language saved in the Client by changing the
 * default locale and the resources' configuration. Trackers are created lazily, one per
 * TrackerName, all with the same property id.
 */
package com.bellera.seller;

import android.app.Application;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.provider.Settings;

import com.bellera.client.Client;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import org.apache.commons.lang3.StringUtils;

import java.util.HashMap;
import java.util.Locale;

/**
 * The application: one Client for every screen, the app's version and Android id, analytics
 * trackers and the app's locale.
 */
public class MyApp extends Application {
	private static final String PROPERTY_ID = "UA-00000000-1";

	private static MyApp sInstance;

	private Client mClient;

	private final HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	public enum TrackerName {
		APP_TRACKER
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before anything else, so getInstance returns this application from here on; before
		// onCreate it returns null.
		sInstance = this;
		mClient = new Client(this);
		// A blank saved language (null, empty or whitespace) keeps the system locale; "ru" would
		// become new Locale("ru").
		if (StringUtils.isNotBlank(mClient.getLanguage())) {
			changeLocale(new Locale(mClient.getLanguage()));
		}
	}

	public static MyApp getInstance() {
		return sInstance;
	}

	public Client getClient() {
		return mClient;
	}

	/**
	 * The versionName of the manifest, compared with the server's client version.
	 */
	public String getAppVersion() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Turned into an unchecked exception, so callers need no try block.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	public String getAndroidId() {
		return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public synchronized Tracker getTracker(TrackerName trackerId) {
		// The check and the put run under the method's lock, so each TrackerName gets a single
		// tracker even when called from several threads.
		if (!mTrackers.containsKey(trackerId)) {
			mTrackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker(PROPERTY_ID));
		}
		return mTrackers.get(trackerId);
	}

	public void changeLocale(Locale locale) {
		Locale.setDefault(locale);
		// Copies the current configuration so the live object isn't changed in place;
		// updateConfiguration then applies the locale to later resource lookups.
		Configuration config = new Configuration(getResources().getConfiguration());
		config.locale = locale;
		getResources().updateConfiguration(config, getResources().getDisplayMetrics());
	}
}
