package com.bellera.seller;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.bellera.utils.Utils;
import com.bellera.websocket.Values;
import com.bellera.websocket.service.BaseWebSocketService;
import com.bellera.websocket.service.WebSocketService;

/**
 * The launcher screen, also opened by a push notification. It starts the socket service and opens
 * MainActivity once the first connection attempt has an outcome, so Main's handshake is not sent
 * before the socket is up. MainActivity decides where to go next.
 */
public class SplashActivity extends Activity {

	private final BroadcastReceiver receiverReconnect = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getIntExtra(Values.EXTRA_RECONNECT_STATE, 0) != BaseWebSocketService.State.CONNECTING.getId()) {
				openMain();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Offline, the service's first attempt fails with nothing after it, so Main opens at once
		// and its reconnect dialog gets the state.
		if (BaseWebSocketService.isConnected() || !Utils.isInetConnected(this)) {
			openMain();
			return;
		}
		LocalBroadcastManager.getInstance(this).registerReceiver(receiverReconnect, new IntentFilter(Values.RECONNECT_ACTION));
		startService(new Intent(this, WebSocketService.class));
	}

	private void openMain() {
		if (!isFinishing()) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverReconnect);
			startActivity(new Intent(this, MainActivity.class));
			finish();
		}
	}
}
