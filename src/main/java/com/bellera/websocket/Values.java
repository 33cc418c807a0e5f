/*
 * Connection constants: socket base addresses, broadcast action and extra names, and getURL, which
 * builds the address from a base plus a device identifier resolved once and cached in MAC_ADDRESS.
 */
package com.bellera.websocket;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

public class Values {
	public static final int URL_COUNT = 0;
	/**
	 * Each base ends in an open query value that getURL completes with the device identifier, so
	 * entries must keep that trailing form.
	 */
	public static final String[] URLS = new String[]{
			"wss://ws1.service.example:8096/Device.ashx?username=c_"
	};



	public final static String EXTRA = "EXTRA";
	public final static String EXTRA_RECONNECT_STATE = "EXTRA_RECONNECT_STATE";
	public final static String EXTRA_RECONNECT_DELAY = "EXTRA_RECONNECT_DELAY";
	public final static String EXTRA_RECONNECT_NOW_OR_EXIT = "EXTRA_RECONNECT_NOW_OR_EXIT";
	public final static String SEND_BROADCAST_ACTION = "SEND_BROADCAST_ACTION";
	public final static String LISTSCAN_BROADCAST_ACTION = "LISTSCAN_BROADCAST_ACTION";
	public final static String CANCELSCAN_BROADCAST_ACTION = "CANCELSCAN_BROADCAST_ACTION";
	public final static String UPDATECHECK_BROADCAST_ACTION = "UPDATECHECK_BROADCAST_ACTION";
	public final static String SAVECHECK_BROADCAST_ACTION = "SAVECHECK_BROADCAST_ACTION";
	public final static String SAVECHECK_FROM_NUMBER_BROADCAST_ACTION = "SAVECHECK_FROM_NUMBER_BROADCAST_ACTION";
	public final static String CONFIRMCHECK_BROADCAST_ACTION = "CONFIRMCHECK_BROADCAST_ACTION";
	public final static String LOGIN_BROADCAST_ACTION = "LOGIN_BROADCAST_ACTION";
	public final static String GET_VERSION_BROADCAST_ACTION = "GET_VERSION_BROADCAST_ACTION";
	public final static String SEND_PUSH_BROADCAST_ACTION = "SEND_PUSH_BROADCAST_ACTION";
	public final static String HAND_SHAKE_BROADCAST_ACTION = "HAND_SHAKE_BROADCAST_ACTION";
	public final static String RECONNECT_ACT_ACTION = "RECONNECT_ACT_ACTION";
	public final static String RECONNECT_ACTION = "RECONNECT_ACTION";
	public final static String RETURN_BROADCAST_ACTION = "RETURN_BROADCAST_ACTION";
	public final static String DO_NOT_DESTOY_SERVICE_ACTION = "DO_NOT_DESTOY_SERVICE_ACTION";
	/**
	 * Null until the first getURL call, then reused for the rest of the process.
	 */
	public static String MAC_ADDRESS;

	public static String getURL(Context context, int count) {
		// Wi-Fi info is read only on the first call; later calls reuse the cached identifier
		// whatever context they pass.
		if (Values.MAC_ADDRESS == null) {
			WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInf = wifiMan.getConnectionInfo();
			String macAddress = wifiInf.getMacAddress();
			// Android 6 and later hide the MAC address behind this fixed one; the device's own id
			// then names the connection.
			Values.MAC_ADDRESS = "02:00:00:00:00:00".equals(macAddress) ? Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) : macAddress;
		}
		
		// An out-of-range index falls back to the first address, e.g. with one address both -1 and
		// 1 become 0.
		if(count < 0  || count > URLS.length-1){
			count=0;
		}
		
		return URLS[count]+ Values.MAC_ADDRESS;
	}


	
}
