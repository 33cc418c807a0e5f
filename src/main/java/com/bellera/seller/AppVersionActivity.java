/*
 * Shows the app version and a language picker, with the same popup menu and service-lifetime
 * handling as the about screen. onCreate reads the parallel short-code and long-name arrays and
 * shows the first entry. It then overrides that entry with the client's stored language when one
 * matches. Picking a row in the dialog updates the label, code and flag, stores the code on the
 * client and switches the app locale. The static isDoNotDestroyService flag decides in onDestroy
 * whether WebSocketService is stopped, and is reset there.
 */
package com.bellera.seller;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.MenuItem;
import com.bellera.adapters.LanguageAdapter;
import com.bellera.client.Client;
import com.bellera.utils.MenuPopup;
import com.bellera.websocket.Values;
import com.bellera.websocket.service.WebSocketService;

import java.lang.reflect.Field;
import java.util.Locale;

@SuppressWarnings("unused")
public class AppVersionActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = AppVersionActivity.class.getSimpleName();

	/**
	 * Static, so the choice made by a menu click or back press is still there when onDestroy runs.
	 */
	public static boolean isDoNotDestroyService = false;

	private LinearLayout mLinear;
	private EditText mSummAmount;
	
	private Client mClient;
	private MyApp mMyApp;	

	private MenuPopup mMenuPopup;		

	private final IntentFilter intentFilterSaveCheck = new IntentFilter(Values.SAVECHECK_BROADCAST_ACTION);	
	
	protected NotificationManager notifyMng;
	
	private LanguageAdapter languageAdapter;
	/**
	 * languageCode and languageName are parallel: index i of each describes the same language, and
	 * its flag drawable is named flag_ plus the lower-cased code.
	 */
	private String[] languageCode;
	private String[] languageName;
	/**
	 * Updated only by a pick in the language dialog, where it marks the checked row.
	 */
	private int currentLanguageIndex = -1;
	private TextView mEditLanguage, mEditLanguageCode;
	protected ImageView mImgLanguageFlag;
	protected 	View btnLanguage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_version);

		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		mActionBar.setCustomView(R.layout.action_bar_main);

		mMyApp = MyApp.getInstance();
		mClient = mMyApp.getClient();		

		mLinear = (LinearLayout) findViewById(R.id.root_layout);		
		applyTypeface(getParentView(mLinear), getTypeface(this)); //set custom font

		TextView versionText = (TextView)findViewById(R.id.versText);
		versionText.setText(mMyApp.getAppVersion());		

		Intent startIntent = getIntent();
		// The flag changes only when the launch intent carries the extra.
		if (startIntent != null && startIntent.hasExtra(Values.DO_NOT_DESTOY_SERVICE_ACTION))
			isDoNotDestroyService = startIntent.getBooleanExtra(Values.DO_NOT_DESTOY_SERVICE_ACTION, false);	

		languageAdapter = new LanguageAdapter(this);
		languageCode = this.getResources().getStringArray(R.array.settings_locale_short);
		languageName = this.getResources().getStringArray(R.array.settings_locale_long);
		
		mEditLanguage     = (TextView) findViewById(R.id.editLanguageName);
		mEditLanguageCode = (TextView) findViewById(R.id.editLanguageCode);
		
		mImgLanguageFlag = (ImageView)findViewById(R.id.imgLanguageFlag);       
		btnLanguage =  findViewById(R.id.btnLanguageCode);
		btnLanguage.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				phoneLanguageClick();				
			}
		});
		
		// Index 0 is what stays on screen when the client has no language or no code matches it.
		setLanguageCode(0);
		if (mClient.getLanguage()!=null && mClient.getLanguage().length() > 0)
			setStrLanguageCode(mClient.getLanguage());
		
		notifyMng = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);		

		initPopupMenu();	
	}
	
	
	/**
	 * The parameter shadows the field; the field currentLanguageIndex is left unchanged.
	 */
	private void setLanguageCode(int currentLanguageIndex){
		mEditLanguage.setText(languageName[currentLanguageIndex]);
		// For example a code of EN gives flag_en, which getResId then looks up among the
		// drawables.
		String flagName = "flag_" + languageCode[currentLanguageIndex].toLowerCase();
		mImgLanguageFlag.setImageResource(getResId(flagName));
		mEditLanguageCode.setText(languageCode[currentLanguageIndex]);	
	}
	
	/**
	 * Prefix match, so a stored "en_UK" matches code "en". The first match wins, and no match
	 * keeps the default. currentLanguageIndex is not updated here, so the dialog opens with no
	 * checked row until the user picks one.
	 */
	private void setStrLanguageCode(String currentLanguage){
		// en_UK
		for(int i = 0; i<languageCode.length; i++)
			if (currentLanguage.startsWith(languageCode[i])){
				mEditLanguage.setText(languageName[i]);
				String flagName = "flag_" + languageCode[i].toLowerCase();
				mImgLanguageFlag.setImageResource(getResId(flagName));
				mEditLanguageCode.setText(languageCode[i]);	
				break;
			}
	}
	

	protected void phoneLanguageClick() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// currentLanguageIndex is the checked row; -1 checks none.
		builder.setSingleChoiceItems(languageAdapter, currentLanguageIndex,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int item) {
						// Stored so the dialog opens with this row checked the next time it is
						// shown.
						currentLanguageIndex = item;
						
						mEditLanguage.setText(languageName[item]);
						mEditLanguageCode.setText(languageCode[item]);	
						String flagName = "flag_" + languageCode[item].toLowerCase();
						mImgLanguageFlag.setImageResource(getResId(flagName));
						dialog.dismiss();												
						
						// change language
						mClient.setLanguage(mEditLanguageCode.getText().toString());
						MyApp.getInstance().changeLocale(new Locale(mEditLanguageCode.getText()
								.toString()));
							}
				});
		builder.show();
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
	
	/**
	 * Finds a drawable id by field name through reflection on R.drawable; any failure, such as no
	 * field with that name, returns -1.
	 */
	private int getResId(String variableName) {
		int resId = -1;
		try {
			// getField finds only public fields, and the static field is read with a null
			// receiver.
			Field field = R.drawable.class.getField(variableName);
			resId = field.getInt(null);
		} catch (Exception e) {
		}
		return resId;
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	private void initPopupMenu(){
		MenuBuilder menuBuilder = new MenuBuilder(this);
		menuBuilder.add(1, 1, 0, R.string.menu_main_home);
		menuBuilder.add(1, 2, 0, R.string.menu_history_scan);
		menuBuilder.add(1, 3, 0, R.string.menu_main_about);
		menuBuilder.add(1, 4, 0, R.string.menu_main_exit);
		menuBuilder.add(1, 5, 0, R.string.menu_login_exit);

		View menuView = mActionBar.getCustomView().findViewById(R.id.absBtnMainMenu);

		mMenuPopup = new MenuPopup(this, menuBuilder, menuView);
		mMenuPopup.setOnMenuItemClickListener(new MenuPopup.OnMenuItemClickListener() {

			public void onMenuItemClick(int itemID) {
				// Same cases as the about screen's menu, except case 2 opens AboutUsActivity;
				// navigation cases keep the service, and case 4 lets onDestroy stop it.
				switch (itemID) {
				case 0:
					AppVersionActivity.isDoNotDestroyService = true;
					Intent menuToHome = new Intent(getBaseContext(), MainActivity.class);
					startActivity(menuToHome);
					finish();
					break;
				case 1:
					AppVersionActivity.isDoNotDestroyService = true;
					Intent mainToHist = new Intent(getBaseContext(),
							ScanListActivity.class);					
					startActivity(mainToHist);										
					finish();
					break;
				case 2:
					AppVersionActivity.isDoNotDestroyService = true;
					Intent mainToAbout = new Intent(getBaseContext(), AboutUsActivity.class);
					startActivity(mainToAbout);
					finish();
					break;
				case 3:
					AppVersionActivity.isDoNotDestroyService = true;
					// The client is cleared before the login screen opens, and the flag stays true
					// so the service is kept.
					mClient.clearClient();
					Intent mainToLogin = new Intent(getBaseContext(),
							LoginActivity.class);
					startActivity(mainToLogin);
					finish();
					break;
				case 4:	
					// The only menu path that leaves the flag false, so onDestroy stops
					// WebSocketService.
					AppVersionActivity.isDoNotDestroyService = false;
					AppVersionActivity.this.finish();			
					break;
				}
			}
		} );
	}		

	@Override
	public void onDestroy() {
		// Stops the service unless the path that left this screen marked that another screen took
		// over.
		if (!isDoNotDestroyService){
			Intent intent = new Intent(this, WebSocketService.class);
			stopService(intent);					
		}
		// Reset so a later instance does not inherit this screen's choice.
		isDoNotDestroyService = false;
		super.onDestroy();		
	}	

	@Override
	public void onResume() {
		super.onResume();
		// Closes the screen on any resume where the client has no uid.
		if (!mClient.isExistClientUid())
			this.finish();
	}	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent e) {	
		// Before ECLAIR back is routed to onBackPressed by hand; that method sets the flag true
		// again, so back still keeps the service.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR
				&& (keyCode == KeyEvent.KEYCODE_BACK)
				&& (e.getRepeatCount() == 0)) {
			isDoNotDestroyService = false;
			onBackPressed();
		}
		else
			if (keyCode == KeyEvent.KEYCODE_MENU){
				// Consumes the menu key so super.onKeyDown is skipped for it.
				mMenuPopup.show();
				return true;
			} 
		return super.onKeyDown(keyCode, e);
	}	

	@Override
	public void onBackPressed() {
		// Back goes to the main screen and keeps the service alive.
		isDoNotDestroyService = true;
		Intent menuToHome = new Intent(getBaseContext(), MainActivity.class);
		startActivity(menuToHome);				
		finish();
	}  
}
