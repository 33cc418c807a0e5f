/*
 * Signs a seller in over the websocket connection and opens MainActivity once the server accepts
 * the credentials. login() checks the two fields, builds a login request with the locale and the
 * device Android id, shows the progress view and calls send; the reply comes back as a local
 * broadcast handled by receive(). On success the returned Uid and currency ISO are saved on the
 * shared Client that other screens read. The static isDoNotDestroyService flag decides in
 * onDestroy whether WebSocketService is stopped.
 */
package com.bellera.seller;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.bellera.client.Client;
import com.bellera.service.model.ResponseStatusEnum;
import com.bellera.utils.MenuPopup;
import com.bellera.websocket.Methods;
import com.bellera.websocket.Values;
import com.bellera.websocket.gson.GsonHelper;
import com.bellera.websocket.request.BaseRequest;
import com.bellera.websocket.request.models.LoginRequestModel;
import com.bellera.websocket.response.BaseResponse;
import com.bellera.websocket.service.WebSocketService;

import org.apache.commons.lang3.StringUtils;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = LoginActivity.class.getSimpleName();
	/**
	 * Static and separate from EnterAmountActivity's flag; it is set true only after a successful
	 * login, and onDestroy reads it without resetting it, so a true value stays for later
	 * instances.
	 */
	public static boolean isDoNotDestroyService = false;
	
	private Client mClient;
	private EditText mEmailView;
	private EditText mPasswordView;
	private View mProgressView;
	private View mLoginFormView;
	private TextView mLoginResultView;
	private MyApp mMyApp;
	private LinearLayout mLinear;
	
	private MenuPopup mMenuPopup;
	
	/**
	 * Only login replies are delivered to this screen's receiver.
	 */
	private final IntentFilter intentFilterClientLogin = new IntentFilter(Values.LOGIN_BROADCAST_ACTION);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		mMyApp = MyApp.getInstance();
		mClient = mMyApp.getClient();
		
		mEmailView = (EditText) findViewById(R.id.email);
		mPasswordView = (EditText) findViewById(R.id.password);
		// mLoginFormView and mLoginResultView are the same login_result view. Hiding one hides the
		// result text.
		mLoginFormView = findViewById(R.id.login_result);
		mProgressView = findViewById(R.id.login_progress);
		mLoginResultView = (TextView) findViewById(R.id.login_result);
		
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		mActionBar.setCustomView(R.layout.action_bar_main);
		
		mLinear = (LinearLayout) findViewById(R.id.root_layout);
		applyTypeface(getParentView(mLinear), getTypeface(this));
        
        // Both input fields are set to the system sans-serif face after applyTypeface has run on
        // the layout.
        mEmailView.setTypeface(Typeface.SANS_SERIF);
        mPasswordView.setTypeface(Typeface.SANS_SERIF);
        
        mEmailView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public  void  onFocusChange(View v,  boolean  hasFocus) {
               
                if  (!hasFocus)  {
                	hideKeyboard(v);
                }
            }
        });
        
        mPasswordView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public  void  onFocusChange(View v,  boolean  hasFocus) {    
                if  (!hasFocus)  {
                	hideKeyboard(v);
                }
            }
        });
        
    	// Initial BroadCast Receiver, Intent Filter
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilterClientLogin);
		initPopupMenu();
	}
	
	@Override
    public void onDestroy() {
        // The receiver is unregistered on every destroy; the service is stopped only when the flag
        // is false.
        LocalBroadcastManager.getInstance(LoginActivity.this).unregisterReceiver(receiver);
        if (!isDoNotDestroyService) {
        	// Stop the service
        	stopService(new Intent(this, WebSocketService.class));
        }
        super.onDestroy();
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case (R.id.email_sign_in_button):
        	login();
        	break;
        case R.id.absBtnMainMenu:
			mMenuPopup.show();
			break;
        }
    }
    
    
    private void login() {
    	// isBlank also rejects whitespace-only input, so "  " counts as empty; the email is
    	// checked before the password and only the first empty field is reported.
    	if (StringUtils.isBlank(mEmailView.getText())) {
    		Toast.makeText(this, R.string.empty_login, Toast.LENGTH_SHORT).show();
    	} else if (StringUtils.isBlank(mPasswordView.getText())) {
			Toast.makeText(this, R.string.empty_password, Toast.LENGTH_SHORT).show();
    	}
		else {
	    	LoginRequestModel loginRequestModel = new LoginRequestModel();
	    	// Debug is false here, unlike the save-check request.
	    	loginRequestModel.Debug = false;
	    	loginRequestModel.Locale = mClient.getLanguage();
	    	loginRequestModel.Login = mEmailView.getText().toString();
	    	loginRequestModel.Pass = mPasswordView.getText().toString();
	    	// PhoneId ties the login to this device's Android id from MyApp.
	    	loginRequestModel.PhoneId = mMyApp.getAndroidId();
	    	
	    	String jsonRequest = GsonHelper.toJson(new BaseRequest.SetLoginRequest(loginRequestModel));
	    	
	    	if (jsonRequest != null) {
		        // While waiting, the progress view shows and the shared login_result view is
		        // cleared and hidden; receive() reverses this.
		        mProgressView.setVisibility(View.VISIBLE);
		        mLoginResultView.setText("");
		        mLoginFormView.setVisibility(View.GONE);
	    		send(jsonRequest);
	    	}
	    	else {
	    		Toast.makeText(this, R.string.reconnect_not_connection, Toast.LENGTH_SHORT).show();
	    	}		
		}
    }

	private boolean isEmailValid(String email) {
		// True for any non-empty string, whitespace included: " " has length 1 and passes.
		return email.length() > 0;
	}

	private boolean isPasswordValid(String password) {
		return password.length() > 0;
	}
	
	private void initPopupMenu() {
		MenuBuilder popupMenu = new MenuBuilder(this);
		// A single entry with id 0, which matches case 0 below.
		popupMenu.add(1, 0, 0, R.string.menu_login_exit);
		
		View menuView = mActionBar.getCustomView().findViewById(R.id.absBtnMainMenu);
		mMenuPopup = new MenuPopup(this, popupMenu, menuView);
		mMenuPopup.setOnMenuItemClickListener(new MenuPopup.OnMenuItemClickListener() {
			@Override
			public void onMenuItemClick(int itemID) {
				switch (itemID) {
				case 0: {
					// Exit leaves the flag false so onDestroy stops the websocket service.
					isDoNotDestroyService = false;
					LoginActivity.this.finish();
				}
				break;
				}
			}
		});
	}
	
	@Override
	protected void receive(String message) {
		BaseResponse response = GsonHelper.fromJson(message, BaseResponse.class);
        if (response.MethodId == Methods.Login.getId()) {
        	// Any open alert dialog is dismissed as soon as a login reply arrives.
        	hideAlertDialog();
	    	BaseResponse.LoginResponse loginResponse = GsonHelper.fromJson(message, BaseResponse.LoginResponse.class);
	    	// A null LoginResponse means the reply could not be read; the dialog text depends on
	    	// isOnline.
	    	if (loginResponse == null){        		
	        	if (isOnline())
	        		showInfoDialog(R.string.msg_services_connection_error);
	        	else
					showInfoDialog(R.string.msg_connection_error);
	        } else {
	        	if (loginResponse.Status == ResponseStatusEnum.Ok.getId() && loginResponse.Context != null) {
	        		// Uid and CurrISO are the values EnterAmountActivity later reads for its
	        		// requests and its currency label.
	        		mClient.setClientUid(loginResponse.Context.Uid);
	        		mClient.setCurrISO(loginResponse.Context.CurrISO);
	        		isDoNotDestroyService = true;
	        		Intent intent = new Intent(this, MainActivity.class);
					// FLAG_ACTIVITY_PREVIOUS_IS_TOP tells Android not to treat this finishing
					// login screen as the top activity when MainActivity starts.
					intent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP); 
					startActivity(intent);
	        		finish();
	        	} else {
	        		// The server's Message is shown both in the result view and as a toast.
	        		mLoginResultView.setText(loginResponse.Message);
	        		Toast.makeText(this, loginResponse.Message, Toast.LENGTH_SHORT).show();	
	        	}
	        }
	        // Runs on every Login reply, success included, so the progress view is hidden and the
	        // result view shown again even after finish().
	        mProgressView.setVisibility(View.GONE);
	        mLoginFormView.setVisibility(View.VISIBLE);
        }
    }

}
