/*
 * Shows the about screen with a popup menu, and decides on leaving whether WebSocketService keeps
 * running. The static isDoNotDestroyService flag carries that decision. The launch intent can seed
 * it, each menu path that opens another screen sets it true and the plain exit sets it false.
 * onDestroy stops the service when it is false and then resets it, and onResume closes the screen
 * once the client has no uid.
 */
package com.bellera.seller;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.MenuItem;
import com.bellera.client.Client;
import com.bellera.utils.MenuPopup;
import com.bellera.websocket.Values;
import com.bellera.websocket.service.WebSocketService;

public class AboutUsActivity extends BaseActivity implements View.OnClickListener {
	@SuppressWarnings("unused")
	private static final String TAG = AboutUsActivity.class.getSimpleName();

	/**
	 * Static, so the value set by a menu click or back press is still there when onDestroy runs
	 * after finish.
	 */
	public static boolean isDoNotDestroyService = false;

	private LinearLayout mLinear;
	private EditText mSummAmount;

	private Client mClient;
	private MyApp mMyApp;	

	private MenuPopup mMenuPopup;

	private final IntentFilter intentFilterSaveCheck = new IntentFilter(Values.SAVECHECK_BROADCAST_ACTION);

	protected NotificationManager notifyMng;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_us);

		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		mActionBar.setCustomView(R.layout.action_bar_main);

		mMyApp = MyApp.getInstance();
		mClient = mMyApp.getClient();		

		mLinear = (LinearLayout) findViewById(R.id.root_layout);		
		applyTypeface(getParentView(mLinear), getTypeface(this)); //set custom font

		Intent startIntent = getIntent();
		// Only an explicit extra changes the flag; without it the flag keeps its current value,
		// normally false after the previous onDestroy.
		if (startIntent != null && startIntent.hasExtra(Values.DO_NOT_DESTOY_SERVICE_ACTION))
			isDoNotDestroyService = startIntent.getBooleanExtra(Values.DO_NOT_DESTOY_SERVICE_ACTION, false);	

		notifyMng = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);		

		initPopupMenu();
	}	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {	

		case R.id.absBtnMainMenu:
			mMenuPopup.show();
			break;			

		default:
			break;
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	private void initPopupMenu(){
		MenuBuilder menuBuilder = new MenuBuilder(this);
		menuBuilder.add(1, 1, 0, R.string.menu_main_home);
		menuBuilder.add(1, 2, 0, R.string.menu_history_scan);
		menuBuilder.add(1, 3, 0, R.string.menu_main_verapp);
		menuBuilder.add(1, 4, 0, R.string.menu_main_exit);
		menuBuilder.add(1, 5, 0, R.string.menu_login_exit);

		View menuView = mActionBar.getCustomView().findViewById(R.id.absBtnMainMenu);

		mMenuPopup = new MenuPopup(this, menuBuilder, menuView);
		mMenuPopup.setOnMenuItemClickListener(new MenuPopup.OnMenuItemClickListener() {

			public void onMenuItemClick(int itemID) {
				// Each navigation case sets the flag true before finish, so onDestroy leaves the
				// service running for the next screen.
				switch (itemID) {
				case 0:
					AboutUsActivity.isDoNotDestroyService = true;
					Intent menuToHome = new Intent(getBaseContext(), MainActivity.class);
					startActivity(menuToHome);
					finish();
					break;
				case 1:
					AboutUsActivity.isDoNotDestroyService = true;
					Intent mainToHist = new Intent(getBaseContext(),
							ScanListActivity.class);					
					startActivity(mainToHist);										
					finish();
					break;
				case 2:
					AboutUsActivity.isDoNotDestroyService = true;
					Intent mainToVersion = new Intent(getBaseContext(), AppVersionActivity.class);
					startActivity(mainToVersion);
					finish();
					break;
				case 3:
					AboutUsActivity.isDoNotDestroyService = true;
					mClient.clearClient();
					Intent mainToLogin = new Intent(getBaseContext(),
							LoginActivity.class);
					startActivity(mainToLogin);
					finish();
					break;
				case 4:	
					// The only menu path that leaves the flag false, so finishing here also stops
					// WebSocketService.
					AboutUsActivity.isDoNotDestroyService = false;
					AboutUsActivity.this.finish();			
					break;
				}
			}
		} );
	}		

	@Override
	public void onDestroy() {
		if (!isDoNotDestroyService){
			Intent intent = new Intent(this, WebSocketService.class);
			stopService(intent);			
		}
		// Reset after use so the next instance starts from false unless its intent or a menu
		// choice says otherwise.
		isDoNotDestroyService = false;
		super.onDestroy();		
	}	

	@Override
	public void onResume() {
		super.onResume();
		// Checked on every resume, so coming back here after the client lost its uid closes the
		// screen at once.
		if (!mClient.isExistClientUid())
			this.finish();
	}	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent e) {	
		// Before ECLAIR the framework does not call onBackPressed itself, so a first, non-repeated
		// back press is routed to it here; onBackPressed then sets the flag true again.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR
				&& (keyCode == KeyEvent.KEYCODE_BACK)
				&& (e.getRepeatCount() == 0)) {
			isDoNotDestroyService = false;
			onBackPressed();
		}
		else
			if (keyCode == KeyEvent.KEYCODE_MENU){
				// Returning true consumes the menu key, so super.onKeyDown never sees it.
				mMenuPopup.show();
				return true;
			} 
		return super.onKeyDown(keyCode, e);
	}	

	@Override
	public void onBackPressed() {
		// Back leads to the main screen rather than out of the app, so the service is kept.
		isDoNotDestroyService = true;
		Intent menuToHome = new Intent(getBaseContext(), MainActivity.class);
		startActivity(menuToHome);				
		finish();
	}	
}
