/*
 * Main seller screen, where the user enters a member phone number with a country code, scans a QR
 * code or opens returns, and is then handed to the next screen. On every start it sends a
 * handshake through the inherited send(); receive() uses the reply to fill in the company name and
 * logo. onResume checks Play Services and starts RegisterGcmTask when no GCM id is stored for the
 * current app version. It then runs sendPushIdRunnable, which resends the id once a minute until
 * receive() gets a positive SendPushId reply. The static isDoNotDestroyService flag tells
 * onDestroy whether to leave WebSocketService running, and each handoff to another screen sets it
 * true before finish().
 */
package com.bellera.seller;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.MenuItem;
import com.dm.zbar.android.scanner.ZBarScannerActivity;
import com.bellera.adapters.CountryCodeAdapter;
import com.bellera.client.Client;
import com.bellera.service.model.ResponseStatusEnum;
import com.bellera.utils.DrawableLazyDownloader;
import com.bellera.utils.Logger;
import com.bellera.utils.MenuPopup;
import com.bellera.utils.Utils;
import com.bellera.websocket.Methods;
import com.bellera.websocket.Values;
import com.bellera.websocket.gson.GsonHelper;
import com.bellera.websocket.request.BaseRequest;
import com.bellera.websocket.request.models.HandUidRequestModel;
import com.bellera.websocket.request.models.SendPushIdRequestModel;
import com.bellera.websocket.response.BaseResponse;
import com.bellera.websocket.service.WebSocketService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class MainActivity extends BaseActivity implements View.OnClickListener  {
	/**
	 * Delay in milliseconds between resends of the push id: 60000 ms is one minute.
	 */
	public static final int PUSH_ID_SEND_UPDATE_PERIOD = 60000;

	private static final String TAG = MainActivity.class.getSimpleName();

	private static final int SCANNER_REQUEST_CODE = 0;

	/**
	 * Static, so it is shared by every instance. It is set true just before navigating away, so
	 * onDestroy keeps WebSocketService running, and onDestroy sets it back to false after checking
	 * it.
	 */
	public static boolean isDoNotDestroyService = false;

	/**
	 * Both filters are registered with the same inherited receiver in onCreate, and that receiver
	 * is unregistered once in onDestroy.
	 */
	private final IntentFilter intentFilterSendPush = new IntentFilter(Values.SEND_PUSH_BROADCAST_ACTION);
	private final IntentFilter intentFilterHandShake = new IntentFilter(Values.HAND_SHAKE_BROADCAST_ACTION);

	private TextView tvCompanyName;
	private TextView mEditRefCode;
	private EditText mEditRefNumber;
	private ImageView mImgRefFlag;
	private ImageView imgLogo;

	private String countryIso[];
	private String countryPhoneCode[];
	private String countryNameCode[];
	private CountryCodeAdapter countryCodeAdapter;

	private Client mClient;
	/**
	 * Index into the three parallel country arrays; -1 means no country has been chosen yet.
	 */
	private int currentCountryIndex = -1;
	private LinearLayout mLinear;

	private MenuPopup mMenuPopup;

	private DrawableLazyDownloader drawableLazyDownloader;

	/**
	 * Time of the last back press that showed the quit toast; onBackPressed compares against it.
	 */
	private long backPressedTime;

	protected NotificationManager notifyMng;

	protected GoogleCloudMessaging mGoogleCloudMessaging;
	private RegisterGcmTask mRegisterGcmTask;

	/**
	 * Sends the uid and GCM id, then posts itself again on mUiHandler after
	 * PUSH_ID_SEND_UPDATE_PERIOD. The loop ends when receive() removes it after a positive reply,
	 * or when either id is blank, because then nothing is sent and nothing is rescheduled.
	 */
	protected Runnable sendPushIdRunnable = new Runnable() {
		@Override
		public void run() {
			if (StringUtils.isNotBlank(mClient.getClientUid())
					&& StringUtils.isNotBlank(mClient.getGcmRegId())) {

				SendPushIdRequestModel sendPushIdRequest = new SendPushIdRequestModel();
				sendPushIdRequest.Uid = mClient.getClientUid();
				sendPushIdRequest.PushId = mClient.getGcmRegId();
				String sendPushIdRequestJson = GsonHelper.toJson(new BaseRequest.SendPushId(sendPushIdRequest));
				// A null JSON result skips this send, but the next run is still scheduled below.
				if(sendPushIdRequestJson != null) {
					send(sendPushIdRequestJson);
				}
				mUiHandler.postDelayed(this, PUSH_ID_SEND_UPDATE_PERIOD);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		mClient = MyApp.getInstance().getClient();

		// Without a stored uid the user goes to login, and the flag keeps the service alive across
		// that hop. finish() does not return early, so the rest of onCreate still runs on this
		// instance.
		if (StringUtils.isBlank(mClient.getClientUid())) {
			isDoNotDestroyService = true;
			startActivity(new Intent(getBaseContext(), LoginActivity.class));
			finish();
		}
		drawableLazyDownloader = new DrawableLazyDownloader();
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		mActionBar.setCustomView(R.layout.action_bar_main);

		tvCompanyName = (TextView) findViewById(R.id.tvCompanyName);
		mEditRefCode = (TextView) findViewById(R.id.editRefCode);
		mEditRefNumber = (EditText) findViewById(R.id.editRefNumber);
		mImgRefFlag = (ImageView) findViewById(R.id.imgRefFlag);
		imgLogo = (ImageView) findViewById(R.id.imgLogo);

		mEditRefNumber.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Text that starts with '+' and has at least one more character is split by
				// setRefCode into a country code and a local number, which lets a full
				// international number be typed or pasted into the number field.
				String phoneCode = s.toString();
				if (phoneCode.length() > 1) {
					if (phoneCode.charAt(0) == '+') {
						MainActivity.this.setRefCode(phoneCode);
					}
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// Three parallel arrays that share one index: ISO code, dial code and country name.
		countryIso = getResources().getStringArray(R.array.country_iso);
		countryPhoneCode = getResources().getStringArray(R.array.country_phone_code);
		countryNameCode = getResources().getStringArray(R.array.country_name);
		countryCodeAdapter = new CountryCodeAdapter(this);

		// Seeds the code field, the flag and currentCountryIndex from the device's default
		// country.
		int countryIndex = Utils.getDefaultCountry(this);
		setRefCode(countryPhoneCode[countryIndex]);

		Intent intent = getIntent();
		if (intent != null) {
			// An extra on the launching intent can override the flag for this instance.
			if (intent.hasExtra(Values.DO_NOT_DESTOY_SERVICE_ACTION)) {
				isDoNotDestroyService = intent.getBooleanExtra(Values.DO_NOT_DESTOY_SERVICE_ACTION, false);
			}
		}

		mLinear = (LinearLayout) findViewById(R.id.root_layout);
		applyTypeface(getParentView(mLinear), getTypeface(MainActivity.this));

		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilterSendPush);
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilterHandShake);

		notifyMng = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		initPopupMenu();

		// Marks the push id as pending, so onResume starts the resend loop once a registration id
		// exists.
		mClient.setNeedSendPush(true);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Each start sends a handshake with the uid and the current time, and receive() uses the
		// reply to show the company name and logo.
		HandUidRequestModel handUidRequestModel = new HandUidRequestModel();
		handUidRequestModel.Uid = mClient.getClientUid();
		handUidRequestModel.CurrentTime = new Date();
		String handUidRequestModelJson = GsonHelper.toJson(new BaseRequest.HandShake(handUidRequestModel));
		Logger.e(TAG, "handUidRequestModelJson = " + handUidRequestModelJson);
		if (handUidRequestModelJson != null) {
			send(handUidRequestModelJson);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.absBtnMainMenu:
				mMenuPopup.show();
				break;
			case R.id.btnRefCode:
				phoneRefCodeClick();
				break;
			case R.id.btnSubmit:
				// Submit needs both the code and the number to be non-blank. The member phone
				// passed on is the code followed directly by the number, with no separator.
				String code = mEditRefCode.getText().toString();
				String number = mEditRefNumber.getText().toString();
				if (StringUtils.isNotBlank(code) && StringUtils.isNotBlank(number)) {
					isDoNotDestroyService = true;
					Intent intent = new Intent(this, EnterAmountActivity.class);
					intent.putExtra(EnterAmountActivity.MEMBER_PHONE, code + number);
					startActivity(intent);
					finish();
				} else {
					Toast.makeText(this, R.string.need_member_phone, Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.btnCreateScan:
				if (isCameraAvailable()) {
					// A fresh handshake goes out before the scanner opens, so the session is
					// refreshed while the camera is in use.
					HandUidRequestModel handUidRequestModel = new HandUidRequestModel();
					handUidRequestModel.Uid = mClient.getClientUid();
					handUidRequestModel.CurrentTime = new Date();
					String handUidRequestModelJson = GsonHelper.toJson(new BaseRequest.HandShake(handUidRequestModel));
					if (handUidRequestModelJson != null) {
						send(handUidRequestModelJson);
					}
					new ZBarScannerActivity.IntentBuilder(this)
							.contentViewResId(R.layout.activity_scaner)
							.containerId(R.id.frameScaner)
							.showViewfinder(false)
							.startForResult(SCANNER_REQUEST_CODE);
				} else {
					Toast.makeText(this, R.string.camera_unavailable, Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.btnReturn:
				isDoNotDestroyService = true;
				startActivity(new Intent(this, ReturnActivity.class));
				finish();
				break;
		}
	}

	private boolean isCameraAvailable() {
		return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (data != null) {
				switch (requestCode) {
					case SCANNER_REQUEST_CODE:
						// Only a scan result longer than 35 characters is stored as the current QR
						// code and forwarded. Shorter results show the no-charity message and the
						// screen stays open.
						if (mClient != null && data.getStringExtra("SCAN_RESULT").length() > 35) {
							mClient.setCurrentQrCode(data.getStringExtra("SCAN_RESULT"));
							isDoNotDestroyService = true;
							Intent intent = new Intent(getBaseContext(), EnterAmountActivity.class);
							startActivity(intent);
							finish();
						} else {
							Toast.makeText(this, R.string.no_charity, Toast.LENGTH_SHORT).show();
						}
						break;
				}
			}
		}
	}

	protected void phoneRefCodeClick() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// When currentCountryIndex is -1, the dialog opens with no country preselected.
		builder.setSingleChoiceItems(countryCodeAdapter, currentCountryIndex, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int position) {
				currentCountryIndex = position;
				mEditRefCode.setText(countryPhoneCode[position]);
				// Flag drawables are found by name: the ISO code in lower case with a "flag_"
				// prefix, so "DE" gives "flag_de".
				String drawableName = "flag_" + countryIso[position].toLowerCase(Locale.ENGLISH);
				mImgRefFlag.setImageResource(getResId(drawableName));
				dialog.dismiss();
			}
		});

		builder.show();
	}

	/**
	 * Linear search that returns the index of iso in countryIso, or -1 when it is absent.
	 */
	private int getCountry(String iso) {
		int i;
		for (i = 0; i < countryIso.length; i++) {
			if (iso.equals(countryIso[i])) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Splits a full phone string. When Utils.getIndexCode returns something other than -1, that
	 * index is used. Otherwise the first dial code in array order that is a prefix of the string
	 * wins. Either way the code field and flag are set and the number field gets the string
	 * without that code. If nothing matches, no view changes.
	 */
	private void setRefCode(String phoneCode) {
		int indexCode = Utils.getIndexCode(phoneCode);
		if (indexCode == -1) {
			for (int i = 0; i < countryPhoneCode.length; i++) {
				if (phoneCode.startsWith(countryPhoneCode[i])) {
					currentCountryIndex = i;
					mEditRefCode.setText(countryPhoneCode[currentCountryIndex]);
					String drawableName = "flag_" + countryIso[currentCountryIndex].toLowerCase(Locale.ENGLISH);
					mImgRefFlag.setImageResource(getResId(drawableName));
					mEditRefNumber.setText(phoneCode.replace(countryPhoneCode[currentCountryIndex], ""));
					return;
				}
			}
		} else {
			currentCountryIndex = indexCode;
			mEditRefCode.setText(countryPhoneCode[currentCountryIndex]);
			String drawableName = "flag_" + countryIso[currentCountryIndex].toLowerCase(Locale.ENGLISH);
			mImgRefFlag.setImageResource(getResId(drawableName));
			mEditRefNumber.setText(phoneCode.replace(countryPhoneCode[currentCountryIndex], ""));
		}
	}

	/**
	 * Resolves a drawable id by reading the named static field of R.drawable through reflection.
	 * Any failure, such as an unknown flag name, leaves the result at -1.
	 */
	private int getResId(String drawableName) {
		int resId = -1;
		try {
			Field field = R.drawable.class.getField(drawableName);
			resId = field.getInt(null);
		} catch (Exception e) {

		}
		return resId;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	private void initPopupMenu() {

		MenuBuilder menuBuilder = new MenuBuilder(this);
		menuBuilder.add(1,
				1,
				0,
				R.string.menu_history_scan);
		menuBuilder.add(1,
				2,
				0,
				R.string.menu_main_verapp);
		menuBuilder.add(1,
				3,
				0,
				R.string.menu_main_about);
		menuBuilder.add(1,
				4,
				0,
				R.string.menu_main_exit);
		menuBuilder.add(1,
				5,
				0,
				R.string.menu_login_exit);

		// The popup is anchored to the menu button inside the custom action bar view, so
		// setCustomView in onCreate has to run before this method.
		View menuView = mActionBar.getCustomView().findViewById(R.id.absBtnMainMenu);
		mMenuPopup = new MenuPopup(this, menuBuilder, menuView);
		mMenuPopup.setOnMenuItemClickListener(new MenuPopup.OnMenuItemClickListener() {
			@Override
			public void onMenuItemClick(int itemID) {
				switch (itemID) {
					case 0:

						isDoNotDestroyService = true;
						Intent scanListIntent = new Intent(getBaseContext(), ScanListActivity.class);
						startActivity(scanListIntent);
						finish();
						break;
					case 1:

						isDoNotDestroyService = true;
						Intent appVersionIntent = new Intent(getBaseContext(), AppVersionActivity.class);
						startActivity(appVersionIntent);
						finish();
						break;
					case 2:

						isDoNotDestroyService = true;
						Intent aboutIntent = new Intent(getBaseContext(), AboutUsActivity.class);
						startActivity(aboutIntent);
						finish();
						break;
					case 4:

						// Leaving the flag false lets onDestroy stop WebSocketService when this
						// screen closes.
						isDoNotDestroyService = false;

						// Close this task
						finish();

						break;
					case 3:

						// The flag keeps the service alive while the client data is cleared and
						// the login screen takes over.
						isDoNotDestroyService = true;

						mClient.clearClient();

						Intent loginIntent = new Intent(getBaseContext(), LoginActivity.class);
						startActivity(loginIntent);
						finish();

						break;
				}

			}
		});
	}

	@Override
	public void onDestroy() {
		// The socket service is stopped only when the activity closes without handing off to
		// another screen. The flag is then reset, so the next instance starts from false.
		if (!isDoNotDestroyService) {
			stopService(new Intent(this, WebSocketService.class));
		}
		isDoNotDestroyService = false;
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		// Drops pending sendPushIdRunnable posts and any other queued handler work, so nothing
		// runs against a destroyed activity.
		mUiHandler.removeCallbacksAndMessages(null);
		if (mRegisterGcmTask != null ) {
			// cancel(true) on a running registration keeps its onPostExecute from running, so a
			// late id is not stored or sent from here.
			mRegisterGcmTask.cancel(true);
			mRegisterGcmTask = null;
		}
		super.onDestroy();
	}

	@Override
	protected void receive(String message) {

		// The envelope is decoded first to read MethodId, and then the same message is decoded
		// again into the specific response type.
		BaseResponse baseResponse = GsonHelper.fromJson(message, BaseResponse.class);
		if (baseResponse.MethodId == Methods.HandShake.getId()) {
			BaseResponse.HandShakeResponse handShakeResponse = GsonHelper.fromJson(message, BaseResponse.HandShakeResponse.class);
			// A null handshake reply is shown as a service error when the device is online, and as
			// a connection error otherwise.
			if (handShakeResponse == null) {
				if (isOnline()) {
					showInfoDialog(R.string.msg_services_connection_error);
				} else {
					showInfoDialog(R.string.msg_connection_error);
				}
			} else if (handShakeResponse.Status == ResponseStatusEnum.Ok.getId() && handShakeResponse.Context != null) {
				if (StringUtils.isNotBlank(handShakeResponse.Context.LogoUrl)) {
					drawableLazyDownloader.loadDrawable(handShakeResponse.Context.LogoUrl, imgLogo, null, false);
				}
				if (StringUtils.isNotBlank(handShakeResponse.Context.CompanyName)) {
					tvCompanyName.setText(handShakeResponse.Context.CompanyName);
				}
			} else {
				// Any other status, or a missing context, shows the server's message wrapped in
				// the error_response string.
				String msg = getString(R.string.error_response, handShakeResponse.Message);
				showInfoDialog(StringUtils.defaultString(msg));
			}
		} else if (baseResponse.MethodId == Methods.SendPushId.getId()) {
			BaseResponse.SendPushIdResponse sendPushIdResponse = GsonHelper.fromJson(message, BaseResponse.SendPushIdResponse.class);
			// Context is a Boolean here. Only an Ok status with a true context clears the pending
			// flag and stops the resend loop.
			if (sendPushIdResponse != null && sendPushIdResponse.Status == ResponseStatusEnum.Ok.getId() && sendPushIdResponse.Context != null && sendPushIdResponse.Context) {
				mClient.setNeedSendPush(false);
				mUiHandler.removeCallbacks(sendPushIdRunnable);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!mClient.isExistClientUid()) {
			// Close this task
			finish();
		} else {
			// Check device for Play Services APK. If check succeeds, proceed with
			// GCM registration.
			if (checkPlayServices()) {
				mGoogleCloudMessaging = GoogleCloudMessaging.getInstance(this);
				String regid = getRegistrationId(this);
				// A blank id, either none stored or stored for another app version, starts a new
				// registration. Otherwise the loop restarts only while a send is still pending.
				if (StringUtils.isBlank(regid)) {
					new RegisterGcmTask().execute();
				} else if (mClient.isNeedSendPush()) {
					// One sender at a time, however often the screen resumes.
					mUiHandler.removeCallbacks(sendPushIdRunnable);
					mUiHandler.post(sendPushIdRunnable);
				}
			}
		}
	}

	/**
	 * Returns the stored GCM id only if it was registered under the installed versionCode, and
	 * otherwise an empty string. For example, an id saved under version 5 with version 6 installed
	 * gives "", which forces re-registration after an update.
	 */
	protected String getRegistrationId(Context context) {
		String registrationId = mClient.getGcmRegId();
		int registeredVersion = mClient.getRegisteredVersionCode();
		int currentVersion = getAppVersion(context);
		if (StringUtils.isBlank(registrationId) || registeredVersion != currentVersion) {
			registrationId = "";
		}
		return registrationId;
	}

	/**
	 * Reads versionCode from the app's own package info; a lookup failure is rethrown as a
	 * RuntimeException.
	 */
	protected int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Должно быть никогда! поскольку мы получаем код пакета по имени пакета.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Returns true only on SUCCESS. Recoverable errors show Google's resolution dialog with
	 * PLAY_SERVICES_RESOLUTION_REQUEST, and others are only logged.
	 */
	protected boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		boolean available;
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Logger.d(TAG, "This device is not supported.");
			}
			available = false;
		} else {
			available = true;
		}
		return available;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Before Eclair the back key is routed to onBackPressed by hand. The menu key opens the
		// popup and consumes the event.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			isDoNotDestroyService = false;
			onBackPressed();
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			mMenuPopup.show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		// A second back press within 2000 ms of the toast exits and lets onDestroy stop the
		// service. For example, a press at t+1500 exits, while a press at t+2500 shows the toast
		// again and restarts the window.
		if (backPressedTime + 2000L > System.currentTimeMillis()) {
			isDoNotDestroyService = false;
			super.onBackPressed();
		} else {
			Toast.makeText(this, R.string.press_again_to_quit, Toast.LENGTH_SHORT).show();
			backPressedTime = System.currentTimeMillis();
		}
	}

	/**
	 * Registers with GCM off the UI thread. The constructor stores the task in mRegisterGcmTask so
	 * onDestroy can cancel it.
	 */
	public class RegisterGcmTask extends AsyncTask<Void, Void, String> {
		RegisterGcmTask() {
			mRegisterGcmTask = this;
		}

		@Override
		protected String doInBackground(Void... params) {
			String regid = "";
			try {
				if (mGoogleCloudMessaging == null) {
					mGoogleCloudMessaging = GoogleCloudMessaging.getInstance(getApplicationContext());
				}

				// An IOException leaves regid empty, so onPostExecute stores nothing and the next
				// onResume, still finding no id, starts another registration.
				regid = mGoogleCloudMessaging.register(getString(R.string.SENDER_ID));
			} catch (IOException ex) {
				// Если произошла ошибка, вы должны повторить регистрацию позже.
			}
			return regid;
		}

		@Override
		protected void onPostExecute(String regid) {
			super.onPostExecute(regid);
			mRegisterGcmTask = null;
			if(StringUtils.isNotBlank(regid)) {
				// Saves the versionCode along with the id so getRegistrationId can spot later
				// updates, then marks the push as pending and starts the send loop.
				mClient.setRegisteredVersionCode(getAppVersion(getApplicationContext()));
				mClient.setGcmRegId(regid);
				mClient.setNeedSendPush(true);
				mUiHandler.post(sendPushIdRunnable);
			}
		}
	}
}
