package com.bellera.seller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher screen, also opened by a push notification. MainActivity decides where to go next.
 */
public class SplashActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}
}
