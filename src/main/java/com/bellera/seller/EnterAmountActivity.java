/*
 * Lets the seller enter a sale amount, sends it as a save-check request through the websocket
 * layer, and moves on when the reply comes back. The Yes button builds the request from the typed
 * text plus either the current QR code or a member phone passed in the intent, disables itself and
 * calls send; replies arrive as local broadcasts that receive() parses. A success stores the scan
 * id and sent amount on the shared Client and opens SuccessAmountActivity. The static
 * isDoNotDestroyService flag, set before each move to another screen, decides in onDestroy whether
 * WebSocketService is stopped.
 */
package com.bellera.seller;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.MenuItem;
import com.bellera.client.Client;
import com.bellera.service.model.ResponseStatusEnum;
import com.bellera.utils.Logger;
import com.bellera.utils.MenuPopup;
import com.bellera.websocket.Methods;
import com.bellera.websocket.Values;
import com.bellera.websocket.gson.GsonHelper;
import com.bellera.websocket.request.BaseRequest;
import com.bellera.websocket.request.models.SaveCheckModel;
import com.bellera.websocket.response.BaseResponse;
import com.bellera.websocket.service.WebSocketService;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class EnterAmountActivity extends BaseActivity implements View.OnClickListener{
	private static final String TAG = EnterAmountActivity.class.getSimpleName();
	/**
	 * Intent extra key; when it holds a non-blank phone the request goes out as
	 * SaveCheckFromNumber, with the phone in place of the QR code.
	 */
	public static final String MEMBER_PHONE = "MEMBER_PHONE";
	/**
	 * Static, so it is shared by every instance of this screen. Navigation paths set it true so
	 * the websocket service outlives this screen, the exit item sets it false, and onDestroy
	 * resets it to false after reading it.
	 */
	public static boolean isDoNotDestroyService = false;
	/**
	 * Milliseconds Yes stays disabled after a send, 10 * 1000 = 10000, whether or not a reply has
	 * arrived.
	 */
	private static final int YES_ENABLE_DELAY = 10 * 1000; // 10 seconds
	
	private Client mClient;
	private LinearLayout mLinear;

	private MenuPopup mMenuPopup;
	private EditText mSummAmount;
	private TextView mSumTotalCurr;
	private Button btnYes;
	private String mMemberPhone;
	/**
	 * Parsed amount captured at send time and read back in receive() on success.
	 */
	private float mSentAmount;
	protected NotificationManager notifyMng;
	
	/**
	 * Both filters feed the same receiver, so replies to either request type reach receive().
	 */
	private final IntentFilter intentFilterSaveCheck = new IntentFilter(Values.SAVECHECK_BROADCAST_ACTION);
	private final IntentFilter intentFilterSaveCheckFromNumber = new IntentFilter(Values.SAVECHECK_FROM_NUMBER_BROADCAST_ACTION);
	
	
	/**
	 * Posted on mUiHandler by the Yes branch and removed in onDestroy, so a pending run is dropped
	 * once the screen is destroyed.
	 */
	private Runnable mEnableYesRunnable = new Runnable() { 
		@Override
        public void run() {
			if (btnYes != null) {
				btnYes.setEnabled(true);
			}
		};
    };
    
	/**
	 * Pulls the JSON text from the EXTRA field and hands it to receive(); any exception there is
	 * logged instead of escaping onReceive.
	 */
	protected final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String message = intent.getStringExtra(Values.EXTRA);
				receive(message);
			} catch (Exception e) {
				Logger.e(TAG, "BroadcastReceiver onReceive", e);
			}
		}
	};
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_enter_amount);
		
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		mActionBar.setCustomView(R.layout.action_bar_main);
        
		mClient = MyApp.getInstance().getClient();
		
		mSummAmount = (EditText) findViewById(R.id.sumTotal);
		mSumTotalCurr = (TextView) findViewById(R.id.sumTotalCurr);
		btnYes = (Button) findViewById(R.id.btnYes);
		// The currency label comes from the ISO code that LoginActivity saved on the Client.
		mSumTotalCurr.setText(mClient.getCurrISO());
		
		mLinear = (LinearLayout) findViewById(R.id.root_layout);
		applyTypeface(getParentView(mLinear), getTypeface(this));
		
		// Initial BroadCast Receiver, Intent Filter
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilterSaveCheck);
	    LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilterSaveCheckFromNumber);
	    
	    // Get Intent Extra(s)
		Intent intent = getIntent();
		if (intent != null) {
			// Callers can pass DO_NOT_DESTOY_SERVICE_ACTION to preset the shared flag; without the
			// extra the flag keeps whatever value it already had.
			if (intent.hasExtra(Values.DO_NOT_DESTOY_SERVICE_ACTION)) {
	    		isDoNotDestroyService = intent.getBooleanExtra(Values.DO_NOT_DESTOY_SERVICE_ACTION, false);
	    	}
	    	if (intent.hasExtra(MEMBER_PHONE)) {
	    		mMemberPhone = intent.getStringExtra(MEMBER_PHONE);
	    	}
		}
		
        mSummAmount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public  void  onFocusChange(View v,  boolean  hasFocus) {
                if  (!hasFocus)  {
                	hideKeyboard(v);
                }
            }
        });
        
        notifyMng = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);	
		initPopupMenu();
	}
    
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.absBtnMainMenu:
			mMenuPopup.show();
			break;
		case R.id.btnNo: {
			// Returning to MainActivity keeps the websocket service running.
			isDoNotDestroyService = true;
			Intent intent = new Intent(getBaseContext(), MainActivity.class);
			startActivity(intent);
			finish();
		}
			break;
		case R.id.btnYes:
		{
			// A blank or unreadable amount sends nothing and only shows a hint.
			float amount = NumberUtils.toFloat(mSummAmount.getText().toString(), -1);
			// Zero passes this check, while a typed negative such as "-5" is refused the same way
			// as unreadable text.
			if (amount >= 0){
				mSentAmount = amount;
				String jsonRequest = null;
		        SaveCheckModel saveCheckModel = new SaveCheckModel();
		        saveCheckModel.Debug = true;
		        saveCheckModel.Locale = mClient.getLanguage();
		        saveCheckModel.Uid = mClient.getClientUid();
				if (StringUtils.isBlank(mMemberPhone)) {
					// CheckData is the raw field text, not the parsed float, after a pipe; for QR
					// code Q and input "12.50" it is "Q|12.50".
					saveCheckModel.CheckData = mClient.getCurrentQrCode() + "|" + mSummAmount.getText().toString();
					jsonRequest = GsonHelper.toJson(new BaseRequest.SetSaveCheckRequest(saveCheckModel));
				} else {
					// Same layout with the phone first: phone P and input "7" give "P|7".
					saveCheckModel.CheckData = mMemberPhone + "|" + mSummAmount.getText().toString();
					jsonRequest = GsonHelper.toJson(new BaseRequest.SetSaveCheckFromNumberRequest(saveCheckModel));
				}

				if (jsonRequest != null) {
					// Disabling Yes blocks a second send while the first is pending; the runnable
					// posted next turns it back on after YES_ENABLE_DELAY, so a lost reply does
					// not leave the button dead.
					btnYes.setEnabled(false);
					mUiHandler.postDelayed(mEnableYesRunnable, YES_ENABLE_DELAY);
					send(jsonRequest);
				} else {
					Toast.makeText(this, R.string.reconnect_not_connection, Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(this, R.string.enter_total, Toast.LENGTH_SHORT).show();
			}
			
		}
			break;
		default:
			break;
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	private void initPopupMenu() {

		MenuBuilder popupMenu = new MenuBuilder(this);
		 
		popupMenu.add(1, 1, 0, R.string.menu_main_home);
		popupMenu.add(1, 2, 0, R.string.menu_history_scan);
		popupMenu.add(1, 3, 0, R.string.menu_main_verapp);
		popupMenu.add(1, 4, 0, R.string.menu_main_about);
		popupMenu.add(1, 5, 0, R.string.menu_main_exit);
		// MenuPopup passes the row's position: the ids 1 to 6 are the cases 0 to 5 below.
		popupMenu.add(1, 6, 0, R.string.menu_login_exit);
		
		View menuView = mActionBar.getCustomView().findViewById(R.id.absBtnMainMenu);
		mMenuPopup = new MenuPopup(this, popupMenu, menuView);
		mMenuPopup.setOnMenuItemClickListener(new MenuPopup.OnMenuItemClickListener() {
			@Override
			public void onMenuItemClick(int itemID) {
				switch (itemID) {
				case 0: {
					isDoNotDestroyService = true;
					Intent intent = new Intent(getBaseContext(), MainActivity.class);
					startActivity(intent);
					finish();
				}
				break;
				case 1: {
					isDoNotDestroyService = true;
					Intent intent = new Intent(getBaseContext(), ScanListActivity.class);
					startActivity(intent);
					finish();
				}
				break;
				case 2: {
					isDoNotDestroyService = true;
					Intent intent = new Intent(getBaseContext(), AppVersionActivity.class);
					startActivity(intent);
					finish();
				}
				break;
				case 3: {
					isDoNotDestroyService = true;
					Intent intent = new Intent(getBaseContext(), AboutUsActivity.class);
					startActivity(intent);
					finish();
				}
				break;
				case 4: {
					isDoNotDestroyService = true;
					// Clears the stored client data before opening LoginActivity; the service is
					// kept running for the new login.
					mClient.clearClient();
					Intent intent = new Intent(getBaseContext(), LoginActivity.class);
					startActivity(intent);
					finish();
				}
				break;
				case 5: {
					// Exit leaves the flag false, so onDestroy stops the websocket service.
					isDoNotDestroyService = false;
					finish();
				}
				break;
				default:
					break;
				}
			}
		});
	}
	@Override
    public void onDestroy() {
        // The flag is read first and then reset, so the next instance starts from false unless an
        // intent extra sets it.
        if (!isDoNotDestroyService) {
	    	// Stop the service
            stopService(new Intent(this, WebSocketService.class));
        }
        isDoNotDestroyService = false;
	    // One unregister call covers both filters because a single receiver serves them; removing
	    // the callback keeps a pending re-enable from touching the button after destroy.
	    LocalBroadcastManager.getInstance(EnterAmountActivity.this).unregisterReceiver(receiver);
	    mUiHandler.removeCallbacks(mEnableYesRunnable);
        super.onDestroy();
    }
    
	@Override
	protected void receive(String message) {
		// Each broadcast reply is parsed twice: first as BaseResponse to read MethodId, then as
		// IntResponse for Status and Context. Replies for other methods are ignored here.
		BaseResponse response = GsonHelper.fromJson(message, BaseResponse.class);
        if (response.MethodId == Methods.SaveCheck.getId() || response.MethodId == Methods.SaveCheckFromNumber.getId()) {
	    	BaseResponse.IntResponse resResponse = GsonHelper.fromJson(message, BaseResponse.IntResponse.class);
	    	// A null IntResponse is shown as a service error when the device is online and as a
	    	// connection error otherwise.
	    	if (resResponse == null){        		
	        	if (isOnline())
	        		showInfoDialog(R.string.msg_services_connection_error);
	        	else
					showInfoDialog(R.string.msg_connection_error);
	        } else {
	        	if (resResponse.Status == ResponseStatusEnum.Ok.getId() && resResponse.Context != null) {
	        		// Context.ValueInt becomes the current scan id for the next screen.
	        		mClient.setCurrentScanId(resResponse.Context.ValueInt);
	        		// The amount stored is the one that was sent, whatever the field holds now.
	        		mClient.setCurrentAmount(mSentAmount);
	      	        Toast.makeText(EnterAmountActivity.this, R.string.transaction_success, Toast.LENGTH_SHORT).show();
	      	        isDoNotDestroyService = true;
	      	        startActivity(new Intent(getBaseContext(), SuccessAmountActivity.class));
	      	        finish();
	        	} else {
	        		// Falls back to the no_charity text when the server sends no Message; the
	        		// Runnable given to the dialog calls onBackPressed, which returns to
	        		// MainActivity.
	        		showInfoDialog(StringUtils.defaultString(resResponse.Message, getString(R.string.no_charity)), new Runnable(){
	    	        	@Override
	    	        	public void run() {
	    	        		onBackPressed();
	    	            }
	    	        });	        		
	        	}
	        }
        }
    }
	
	@Override
	public void onResume() {
		super.onResume(); 
		// Close the screen if no client session exists
		if (!mClient.isExistClientUid()) finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Before Eclair the back key is handled here; onBackPressed then sets the flag to true, so
		// the false written just before does not last. The event still falls through to
		// super.onKeyDown.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			isDoNotDestroyService = false;
			onBackPressed();
        }
		else if (keyCode == KeyEvent.KEYCODE_MENU) {
			// The hardware menu key opens the same popup as the action bar button and consumes the
			// event.
			mMenuPopup.show();
			return true;
        }
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onBackPressed() {
		// Back always goes to MainActivity rather than the previous screen, keeping the service
		// alive.
		isDoNotDestroyService = true;
		Intent intent = new Intent(getBaseContext(), MainActivity.class);
		startActivity(intent);
		finish();
    }
}
