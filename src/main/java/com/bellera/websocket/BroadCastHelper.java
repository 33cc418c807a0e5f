package com.bellera.websocket;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Local broadcasts between the screens and the socket service, under the names in Values.
 */
public class BroadCastHelper {

	public static void sendBroadCast(Context context, String action, String message) {
		Intent intent = new Intent(action);
		intent.putExtra(Values.EXTRA, message);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * Tells the screens the connection state and the seconds left before the next try.
	 */
	public static void reconnectBroadCast(Context context, int stateId, int delay) {
		Intent intent = new Intent(Values.RECONNECT_ACTION);
		intent.putExtra(Values.EXTRA_RECONNECT_STATE, stateId);
		intent.putExtra(Values.EXTRA_RECONNECT_DELAY, delay);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * Asks the service to reconnect now (true) or to stop (false).
	 */
	public static void reconnectBroadCast(Context context, boolean now) {
		Intent intent = new Intent(Values.RECONNECT_ACT_ACTION);
		intent.putExtra(Values.EXTRA_RECONNECT_NOW_OR_EXIT, now);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
}
