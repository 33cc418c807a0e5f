/*
 * Turns an incoming push-message intent into a status-bar notification. onCreate caches the
 * NotificationManager. onHandleIntent reads the text, description and type extras on the service's
 * worker thread. For a positive type it hands the texts to notifyMsg with an intent that opens
 * SplashActivity, and it completes the wakeful intent once handling ends.
 */
package com.bellera.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.bellera.seller.R;
import com.bellera.seller.SplashActivity;
import com.bellera.utils.Logger;

import org.apache.commons.lang3.StringUtils;

public class GcmMessageHandler extends IntentService {

	final public static String EXTRA_TYPE        = "type";
	final public static String EXTRA_TEXT        = "text";
	final public static String EXTRA_DESCRIPTION = "dscr";
	final public static String EXTRA_PHOTO       = "photo";

	/**
	 * A single fixed id, so each new push replaces the notification already shown instead of
	 * adding another.
	 */
	private static final int PUSH_MSG_NOTIFICATION_ID = 77777;

	protected NotificationManager notifyMng;

	public GcmMessageHandler() {
		super("GcmMessageHandler");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		notifyMng = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		Bundle extras = intent.getExtras();

		String textShort = (String)extras.get(EXTRA_TEXT);
		String textFull  = (String)extras.get(EXTRA_DESCRIPTION);
		String photoUrl  = (String)extras.get(EXTRA_PHOTO);
		int    type      = -1;

		try {
			// A missing or non-numeric type leaves type at -1, which skips the notification
			// below; the parse error is swallowed.
			type = Integer.parseInt((String)extras.get(EXTRA_TYPE));
			Logger.d("GcmMessageHandler", "textShort("+type+") = "+textShort);
		}
		catch (Exception ex){ }

		String uid = (String)extras.get("uid");

		// Only positive types notify; 0, negative values and the -1 fallback are all dropped
		// silently.
		if (type > 0) {
			Intent notificationIntent = new Intent(this, SplashActivity.class);
			notifyMsg(textShort, textFull, notificationIntent);
		}

		// Runs after both branches, so every delivered intent is completed whether or not it
		// produced a notification.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	public void notifyMsg(String msgShort, String msgFull, Intent intent) {
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		// CLEAR_TOP with SINGLE_TOP reuses a SplashActivity already on top rather than stacking a
		// second copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );

		PendingIntent pendingIntent = PendingIntent.getActivity(
				this,
				0,
				intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
		.setSmallIcon(R.drawable.ic_launcher)
		.setContentTitle(msgShort)
		.setAutoCancel(true)
		.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
		.setContentIntent(pendingIntent)
		.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
		// isNotBlank is false for null, empty or whitespace-only text, so such a description
		// leaves the notification with a title only.
		if (StringUtils.isNotBlank(msgFull))
			builder.setContentText(msgFull);
		notifyMng.notify(PUSH_MSG_NOTIFICATION_ID, builder.build());
	}

}
