/*
 * Shows the seller the amount of the current check while waiting for it to be confirmed over the
 * web socket, and lets the seller cancel the check or change its amount. The screen moves between
 * four layouts: wait, no-success, success and update. Outgoing requests are turned into JSON by
 * GsonHelper and passed to send(). Replies arrive as local broadcasts carrying JSON in
 * Values.EXTRA; the receiver hands them to receive(), which branches on MethodId. The static
 * isDoNotDestroyService flag decides whether onDestroy stops WebSocketService: moving to another
 * screen sets it true so the service keeps running, and onDestroy resets it after reading it.
 */
package com.bellera.seller;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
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
import com.bellera.websocket.request.models.CancelRequestModel;
import com.bellera.websocket.request.models.UpdateAmountModel;
import com.bellera.websocket.response.BaseResponse;
import com.bellera.websocket.service.WebSocketService;

import org.apache.commons.lang3.math.NumberUtils;

public class SuccessAmountActivity extends BaseActivity implements View.OnClickListener {
	
	private static final String TAG = SuccessAmountActivity.class.getSimpleName();

	//Filters onReceive() events
	private final IntentFilter intentFilterConfirmCheck = new IntentFilter(Values.CONFIRMCHECK_BROADCAST_ACTION);	
	/**
	 * Both filters are registered with the same receiver, so receive() tells the two kinds of
	 * reply apart by MethodId, not by broadcast action.
	 */
	private final IntentFilter intentFilterCancelCheck = new IntentFilter(Values.CANCELSCAN_BROADCAST_ACTION);
	private View layoutWait;
	private View layoutNoSuccess, layoutSuccess, layoutUpdate;
	private TextView txtSumTotal, labelTitleTop;
	private EditText edtSumTotal;
	private MenuPopup mMenuPopup;
	private Client mClient;
	protected NotificationManager notifyMng;
	/**
	 * Static, so every instance of this activity shares it; it is set from the launch intent, from
	 * navigation and from the back key, then read and reset in onDestroy.
	 */
	public static boolean isDoNotDestroyService = false;
	private LinearLayout mLinear;

	//Passes broadcast messages to receive()
	protected final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any exception from parsing or handling the message is caught and logged here, so one
			// bad message does not escape onReceive.
			try {
				String message = intent.getStringExtra(Values.EXTRA);
				SuccessAmountActivity.this.receive(message);
			} catch (Exception e) {
				Logger.e(TAG, "BroadcastReceiver onReceive", e);
			}
		}
	};
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_success_amount);
        
        layoutWait = findViewById(R.id.LayoutWait);
        layoutNoSuccess = findViewById(R.id.LayoutNoSuccess);
        layoutSuccess = findViewById(R.id.LayoutSuccess);
        layoutUpdate = findViewById(R.id.LayoutUpdate);
        
        // The screen starts in the waiting state and stays there until a ConfirmCheck reply
        // arrives.
        layoutWait.setVisibility(View.VISIBLE);
        layoutNoSuccess.setVisibility(View.GONE);
        layoutSuccess.setVisibility(View.GONE);
        layoutUpdate.setVisibility(View.GONE);
        
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
    	mActionBar.setCustomView(R.layout.action_bar_main);
    	
    	
        mClient = MyApp.getInstance().getClient();
			
		Typeface font = Typeface.createFromAsset(getAssets(), "helvetica.ttf");
		
		labelTitleTop = (TextView) findViewById(R.id.totalLabelTop);
		labelTitleTop.setTypeface(font);
			
		txtSumTotal = (TextView) findViewById(R.id.sumTotal);
		txtSumTotal.setTypeface(font);
		
		edtSumTotal = (EditText) findViewById(R.id.sumTotalEdit);
		edtSumTotal.setTypeface(font);
		
		// The text view shows the amount with the currency code, for example "12.5 EUR", while the
		// edit field gets only the number so that btnCheckUpdate can parse it back.
		Float currentAmount = mClient.getCurrentAmount();
        txtSumTotal.setText(currentAmount.toString()+" "+mClient.getCurrISO());
        edtSumTotal.setText(currentAmount.toString());
		
	    mLinear = (LinearLayout) findViewById(R.id.root_layout);
	    applyTypeface(getParentView(mLinear), getTypeface(this)); 
	    
        // Registered here and unregistered in onDestroy, so replies are handled for the whole life
        // of the activity, even while it is paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilterCancelCheck);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilterConfirmCheck);
    
        Intent intent = getIntent();
    	if (intent != null) {
    		// The flag is only overwritten when the extra is present; otherwise it keeps the value
    		// left in the static field.
    		if (intent.hasExtra(Values.DO_NOT_DESTOY_SERVICE_ACTION)) {
    			isDoNotDestroyService = intent.getBooleanExtra(Values.DO_NOT_DESTOY_SERVICE_ACTION, false);
    		}
    	}
    	
		notifyMng = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Must run after the custom action bar view is set, because initPopupMenu looks up the
        // menu button inside that view.
        initPopupMenu();
 
    }
    
    @Override
   	public void onClick(View v) {
   		switch (v.getId()) {
        
        case R.id.absBtnMainMenu:
        	mMenuPopup.show();
        	break;
        
        case R.id.btnNo:
        	// A scan id of 0 is treated as having no check to cancel, so nothing is sent and no
        	// message is shown.
        	if (mClient.getCurrentScanId() != 0) {
				CancelRequestModel cancelModel = new CancelRequestModel();
				cancelModel.CheckId = mClient.getCurrentScanId();
				cancelModel.Uid = mClient.getClientUid();
				
				String setRequestJson = GsonHelper.toJson(new BaseRequest.SetCancelModel(cancelModel));
				// A null JSON string means nothing can be sent, so the user gets the no-connection
				// toast instead.
				if (setRequestJson != null) {
					send(setRequestJson);
				}
				else
	        	{
	    			Toast.makeText(SuccessAmountActivity.this, R.string.reconnect_not_connection, Toast.LENGTH_SHORT).show();
	        	}
			}
        	break;

        // Accepting the amount as wrong switches to the update layout and swaps the read-only
        // total for the editable field.
        case R.id.btnYes:
        	//---show--Change--------------
        	layoutWait.setVisibility(View.GONE);
            layoutNoSuccess.setVisibility(View.GONE);
            layoutSuccess.setVisibility(View.GONE);
            layoutUpdate.setVisibility(View.VISIBLE);
            
            txtSumTotal.setVisibility(View.GONE);
            edtSumTotal.setVisibility(View.VISIBLE);
            break;

        case R.id.btnCancel:
        	// Same cancel request as btnNo, sent for the current scan id and client uid.
        	if (mClient.getCurrentScanId() != 0) {
				CancelRequestModel cancelModel = new CancelRequestModel();
				cancelModel.CheckId = mClient.getCurrentScanId();
				cancelModel.Uid = mClient.getClientUid();
				
				String setRequestJson = GsonHelper.toJson(new BaseRequest.SetCancelModel(cancelModel));

				if (setRequestJson != null) {
					send(setRequestJson);
				}
				else
	        	{
	    			Toast.makeText(SuccessAmountActivity.this, R.string.reconnect_not_connection, Toast.LENGTH_SHORT).show();
	        	}
			}
        	break;
        	
        case R.id.btnCheckUpdate:

            // Empty or unreadable input is rejected with a hint toast.
            if(NumberUtils.toFloat(edtSumTotal.getText().toString(), -1) >= 0)
            {
                // NumberUtils.toFloat returns -1 for text it cannot parse, so the check above also
                // rejects negative input: "abc" gives -1 and "-3" gives -3, both shown the hint
                // toast, while "0" is accepted.
                float amount = Float.valueOf(edtSumTotal.getText().toString());
                // This is an exact float comparison: entering "12.50" when the stored amount is
                // 12.5 parses to the same value and gives the not-changed toast.
                if(mClient.getCurrentAmount() != amount)
                {
                	UpdateAmountModel updateAmountModel = new UpdateAmountModel();
                	updateAmountModel.Debug = true;
                	updateAmountModel.Locale = mClient.getLanguage();
                	updateAmountModel.CheckId = mClient.getCurrentScanId();
                	updateAmountModel.Uid = mClient.getClientUid();
                	updateAmountModel.Summ = Float.valueOf(edtSumTotal.getText().toString());
                	
                	String setRequestJson = GsonHelper.toJson(new BaseRequest.SetUpdateAmountModel(updateAmountModel));
                	if (setRequestJson != null) {
                		send(setRequestJson);   
                        // The shown total and the stored amount change only once the request has
                        // been sent, so a later edit is compared with the new value.
                        txtSumTotal.setText(edtSumTotal.getText().toString()+" "+mClient.getCurrISO());
                        mClient.setCurrentAmount(Float.valueOf(edtSumTotal.getText().toString()));
                    }
                	//---show---
                    layoutWait.setVisibility(View.VISIBLE);
                    layoutNoSuccess.setVisibility(View.GONE);
                    layoutSuccess.setVisibility(View.GONE);
                    layoutUpdate.setVisibility(View.GONE);
                    
                	txtSumTotal.setVisibility(View.VISIBLE);
                    edtSumTotal.setVisibility(View.GONE);
                } else 
                {
					Toast.makeText(this, R.string.not_changed_amount, Toast.LENGTH_SHORT).show();
				}
            }else {
				Toast.makeText(this, R.string.total_text_bottom, Toast.LENGTH_SHORT).show();
			}
        	break;
        	
        case R.id.btnCheckOK:
        	// Set before finish() so that onDestroy keeps the socket service running for
        	// MainActivity.
        	isDoNotDestroyService = true;
        	Intent intent = new Intent(getBaseContext(), MainActivity.class);
    		startActivity(intent);
    		finish();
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
		MenuBuilder menuBuilder = new MenuBuilder(this);
        menuBuilder.add(1, 1, 0, R.string.menu_main_home);
        menuBuilder.add(1, 2, 0, R.string.menu_history_scan);
        menuBuilder.add(1, 3, 0, R.string.menu_main_verapp);
        menuBuilder.add(1, 4, 0, R.string.menu_main_about);
        menuBuilder.add(1, 5, 0, R.string.menu_main_exit);
        menuBuilder.add(1, 6, 0, R.string.menu_login_exit);
        
        View menuView = mActionBar.getCustomView().findViewById(R.id.absBtnMainMenu);
        mMenuPopup = new MenuPopup(this, menuBuilder, menuView);
        mMenuPopup.setOnMenuItemClickListener(new MenuPopup.OnMenuItemClickListener() {

			@Override
			public void onMenuItemClick(int itemID) {
				// Every case except 5 sets the flag so the socket service outlives this activity;
				// case 4 also clears the client data before opening the login screen, and case 5
				// only finishes, leaving onDestroy to stop the service.
				switch (itemID) {
				case 0:
					isDoNotDestroyService = true;
					Intent intent = new Intent(getBaseContext(), MainActivity.class);
	    			startActivity(intent);
	    			finish();
					break;
				case 1:
					isDoNotDestroyService = true;
	    			startActivity(new Intent(getBaseContext(), ScanListActivity.class));
	    			finish();
					break;
				case 2:
					isDoNotDestroyService = true;
	    			startActivity(new Intent(getBaseContext(), AppVersionActivity.class));
	    			finish();
					break;
				case 3:
					isDoNotDestroyService = true;
	    			startActivity(new Intent(getBaseContext(), AboutUsActivity.class));
	    			finish();
					break;
				case 4:
					isDoNotDestroyService = true;
					mClient.clearClient();
	    			startActivity(new Intent(getBaseContext(), LoginActivity.class));
	    			finish();
					break;
				case 5:
					isDoNotDestroyService = false;		
	    			finish();
					break;
				}
			}
		});
	}
    
    @Override
	public void onDestroy() {
		// The service is stopped only when the activity closes without moving to another screen of
		// the app.
		if (!isDoNotDestroyService) {
			stopService(new Intent(this, WebSocketService.class));
		}
		// Reset so the next instance stops the service by default unless something sets the flag
		// again.
		isDoNotDestroyService = false;
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		super.onDestroy();
	}
    
    @Override
    protected void receive(String message) {
		// The message is parsed once as a BaseResponse only to read MethodId, then parsed again
		// into the type that method needs.
		BaseResponse baseResponse = GsonHelper.fromJson(message, BaseResponse.class);
		
		//ConfirmCheck
		if (baseResponse.MethodId == Methods.ConfirmCheck.getId()) {
			
			BaseResponse.CheckStatusResponse resResponse = GsonHelper.fromJson(message,
					BaseResponse.CheckStatusResponse.class);

			// A null result shows a dialog, worded by isOnline() as either a service error or a
			// network error.
			if (resResponse == null) {
				if (isOnline()) {
					showInfoDialog(R.string.msg_services_connection_error);
				} else {
					showInfoDialog(R.string.msg_connection_error);
				}
			} else if (resResponse.Status == ResponseStatusEnum.Ok.getId() && resResponse.Context != null) {
				if (resResponse.Context.IsConfirm) {
					layoutWait.setVisibility(View.GONE);
				    layoutNoSuccess.setVisibility(View.GONE);
				    layoutUpdate.setVisibility(View.GONE);
				    layoutSuccess.setVisibility(View.VISIBLE);
				    
				    labelTitleTop.setText(R.string.success_lable_checkok);
				    
				} else {
					layoutWait.setVisibility(View.GONE);
				    layoutNoSuccess.setVisibility(View.VISIBLE);
				    layoutSuccess.setVisibility(View.GONE);
				    layoutUpdate.setVisibility(View.GONE);
				    
				    labelTitleTop.setText(R.string.success_lable_checkerror);
				}
			} else {
				// Any other status shows the server's Message inside the error_response string.
				String text = getString(R.string.error_response,
						resResponse.Message);
				Toast.makeText(this, text, Toast.LENGTH_SHORT).show();

			}
		}
		
		//CancelScan
		if(baseResponse.MethodId == Methods.VendorCancelCheck.getId()){
        	
			BaseResponse.CancelCheckResponse resResponse = GsonHelper.fromJson(message,
					BaseResponse.CancelCheckResponse.class);

			if (resResponse == null) {
				if (isOnline()) {
					showInfoDialog(R.string.msg_services_connection_error);
				} else {
					showInfoDialog(R.string.msg_connection_error);
				}
			} else if (resResponse.Status == ResponseStatusEnum.Ok.getId() && resResponse.Context != null) {
				// Context is a Boolean here: true means the check was cancelled, so the user
				// returns to MainActivity with the service kept alive; false only shows an error
				// toast.
				if (resResponse.Context) {
					//close activity
					Toast.makeText(this, R.string.payment_canceled, Toast.LENGTH_SHORT).show();
					isDoNotDestroyService = true;
					Intent intent = new Intent(getBaseContext(), MainActivity.class);
					startActivity(intent);
					finish();

				} else {
					Toast.makeText(this, R.string.payment_canceled_error, Toast.LENGTH_SHORT).show();
				}
			} else {
				String msg = getString(R.string.error_response,
						resResponse.Message);
				Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			}
        }
    }
    
    @Override
	public void onResume() {
		super.onResume();
		// If the client uid is gone, for example after logging out, this screen closes when it
		// comes back to the foreground.
		if (!mClient.isExistClientUid()) {
			finish();
		}
	}
    
    @SuppressLint("NewApi")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Below Eclair the framework does not call onBackPressed for the back key, so it is called
		// here by hand; onBackPressed sets the flag to true again.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR
				&& keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			isDoNotDestroyService = false;
			onBackPressed();
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			// The hardware menu key opens the same popup as the action bar button and is consumed.
			mMenuPopup.show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

    @Override
  	public void onBackPressed() {
        // Back always leads to MainActivity rather than the previous screen, and keeps the socket
        // service running.
        isDoNotDestroyService = true;
    	Intent intent = new Intent(getBaseContext(), MainActivity.class);
  		startActivity(intent);
  		finish();
  	}
    
}
