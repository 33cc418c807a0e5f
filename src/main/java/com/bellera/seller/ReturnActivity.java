/*
 * Shows a form where the seller enters a purchase total, a return total and a purchase date,
 * validates them, and sends a return request to the server over the WebSocket service. The reply
 * comes back as a local broadcast, which reaches receive(); a successful reply sends the user back
 * to MainActivity. The static isDoNotDestroyService flag is set on each exit path before finish(),
 * and onDestroy reads it to decide whether to stop WebSocketService.
 */
package com.bellera.seller;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.bellera.client.Client;
import com.bellera.dialog.DateTimeDialog;
import com.bellera.service.model.ResponseStatusEnum;
import com.bellera.utils.MenuPopup;
import com.bellera.websocket.Methods;
import com.bellera.websocket.Values;
import com.bellera.websocket.gson.GsonHelper;
import com.bellera.websocket.request.BaseRequest;
import com.bellera.websocket.request.models.ReturnRequestModel;
import com.bellera.websocket.response.BaseResponse;
import com.bellera.websocket.service.WebSocketService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class ReturnActivity extends BaseActivity implements View.OnClickListener {

    private final static String TAG = ReturnActivity.class.getSimpleName();
    /**
     * The embedded newline puts the date and the time on separate lines in etDateFrom; the month
     * is zero-padded, the day is not, and the hour is on a 12-hour clock with an AM/PM marker.
     */
    public final static SimpleDateFormat simpleFullDateFormat = new SimpleDateFormat("MM/d/yyyy \nh:mm a", Locale.getDefault());
    /**
     * Static, so every instance of this activity reads and writes the same value; true keeps
     * WebSocketService running when this activity is destroyed.
     */
    public static boolean isDoNotDestroyService = false;

    /**
     * Only broadcasts with the return action reach the receiver registered in onCreate.
     */
    private final IntentFilter intentFilterClientReturn = new IntentFilter(Values.RETURN_BROADCAST_ACTION);
    private EditText sumTotalPurchase;
    private EditText sumTotalReturn;
    private TextView etDateFrom;
    /**
     * Null until the user confirms a date in the dialog; returnClick refuses to send while it is
     * null.
     */
    private Date mDate;
    /**
     * Created lazily on first use and then reused, so later opens keep the same listener.
     */
    private DateTimeDialog mDateTimeDialog;

    private View mProgressView;
    private MenuPopup mMenuPopup;
    private Client mClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_return);

        mClient = MyApp.getInstance().getClient();

        sumTotalPurchase = (EditText) findViewById(R.id.sumTotalPurchase);
        sumTotalReturn = (EditText) findViewById(R.id.sumTotalReturn);
        etDateFrom = (TextView) findViewById(R.id.etDateFrom);
        mProgressView = findViewById(R.id.login_progress);

        //Init App bar menu
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setCustomView(R.layout.action_bar_main);
        // Registered here and unregistered in onDestroy, so replies are delivered only while this
        // activity exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilterClientReturn);

        initPopupMenu();
    }


    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        // Stops the socket service only when the activity is closed through a path that left the
        // flag false, such as the exit menu item.
        if (!isDoNotDestroyService) {
            stopService(new Intent(this, WebSocketService.class));
        }
        super.onDestroy();
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.absBtnMainMenu:
                mMenuPopup.show();
                break;

            case R.id.etDateFrom:
                showTimeDialog();
                break;

            case R.id.btnReturn:
                returnClick();
                break;

        }
    }


    /**
     * Opens the date-time picker, seeded with the previously chosen date or, if none has been
     * chosen yet, with the current time.
     */
    private void showTimeDialog() {
        if (mDateTimeDialog == null) {
            mDateTimeDialog = new DateTimeDialog(this, new DateTimeDialog.OnActionListener() {
                @Override
                public void ok(Date currentDate) {
                    mDate = currentDate;
                    etDateFrom.setText(simpleFullDateFormat.format(mDate));
                }
            });
        }
        mDateTimeDialog.show();
        // init runs after show(), so the dialog is already displayed when it is seeded with a
        // date.
        if (mDate != null) {
            mDateTimeDialog.init(mDate);
        } else {
            mDateTimeDialog.init(new Date());
        }
    }

    /**
     * Validates the fields in a fixed order (purchase total, return total, return not above
     * purchase, date) and stops at the first failure, showing a toast and moving focus or opening
     * the picker. Only when every check passes is the request serialized and sent.
     */
    private void returnClick() {

        // -1 marks a field that failed to parse; an empty or non-numeric entry throws, the value
        // stays -1, and the later "< 0" check rejects it.
        float purchaseTotal = -1;
        float returnTotal = -1;

        try {
            purchaseTotal = Float.parseFloat(sumTotalPurchase.getText().toString());
        } catch (Exception ex) {
        }

        try {
            returnTotal = Float.parseFloat(sumTotalReturn.getText().toString());
        } catch (Exception ex) {
        }

        if (StringUtils.isBlank(sumTotalPurchase.getText()) || purchaseTotal < 0) {
            Toast.makeText(ReturnActivity.this, R.string.error_total_of_purchase, Toast.LENGTH_SHORT).show();
            sumTotalPurchase.requestFocus();
        }
        else if (StringUtils.isBlank(sumTotalReturn.getText()) || returnTotal < 0) {
            Toast.makeText(ReturnActivity.this, R.string.error_total_of_return, Toast.LENGTH_SHORT).show();
            sumTotalReturn.requestFocus();
        } else if (returnTotal > purchaseTotal) {
            Toast.makeText(ReturnActivity.this, R.string.invalid_return_total, Toast.LENGTH_SHORT).show();
            sumTotalReturn.setText("");
            sumTotalReturn.requestFocus();
        } else if (mDate == null) {
            Toast.makeText(ReturnActivity.this, R.string.error_date_of_return, Toast.LENGTH_SHORT).show();
            showTimeDialog();
        } else {

            // The request carries the client's Uid, both parsed totals and the date chosen in the
            // picker.
            ReturnRequestModel request = new ReturnRequestModel();
            request.Uid = mClient.getClientUid();
            request.TotalPurchase = purchaseTotal;
            request.TotalReturn = returnTotal;
            request.DatePurchase = mDate;

            String returnRequestJson = GsonHelper.toJson(new BaseRequest.ReturnRequest(request));
            // A null JSON string is reported with the reconnect message instead of being sent.
            if (returnRequestJson != null) {
                // The progress indicator stays visible until receive() gets a reply for the Return
                // method.
                mProgressView.setVisibility(View.VISIBLE);
                send(returnRequestJson);
            } else {
                Toast.makeText(ReturnActivity.this, R.string.reconnect_not_connection, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private boolean isEmailValid(String email) {
        return email.length() > 0;
    }

    private boolean isPasswordValid(String password) {
        return password.length() > 0;
    }

    private void initPopupMenu() {

        MenuBuilder menuBuilder = new MenuBuilder(this);
        // Only one item, with id 0, which matches the single case in the listener below.
        menuBuilder.add(1, 0, 0, R.string.menu_login_exit);

        View menuView = mActionBar.getCustomView().findViewById(R.id.absBtnMainMenu);
        mMenuPopup = new MenuPopup(this, menuBuilder, menuView);
        mMenuPopup.setOnMenuItemClickListener(new MenuPopup.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(int itemID) {

                switch (itemID) {

                    case 0:
                        // Leaves the flag false so onDestroy also stops WebSocketService.
                        isDoNotDestroyService = false;
                        finish();
                        break;
                }
            }
        });
    }


    /***********************************************************************************************
     * Work with Server
     **********************************************************************************************/

    @Override
    protected void receive(String message) {

        // Ignores every broadcast message whose MethodId is not the Return method.
        BaseResponse baseResponse = GsonHelper.fromJson(message, BaseResponse.class);
        if (baseResponse.MethodId == Methods.Return.getId()) {
            hideAlertDialog();

            // The reply is parsed a second time as a typed response whose Context is a Boolean.
            BaseResponse.SendPushIdResponse returnResponse = GsonHelper.fromJson(message, BaseResponse.SendPushIdResponse.class);
            // A null result is reported as a service error when the device is online and as a
            // connection error otherwise.
            if (returnResponse == null) {

                if (isOnline()) {
                    showInfoDialog(R.string.msg_services_connection_error);
                } else {
                    showInfoDialog(R.string.msg_connection_error);
                }

            } else if (returnResponse.Status == ResponseStatusEnum.Ok.getId() && returnResponse.Context != null) {

                // Only a true Context shows the success toast and navigates back; a false one
                // leaves the user on the form with only the progress indicator hidden.
                if (returnResponse.Context) {
                    Toast.makeText(ReturnActivity.this, R.string.return_success, Toast.LENGTH_LONG).show();
                    onBackPressed();
                }

            } else { // error net connection or cancel by server;
                // Shows the server's own Message text for a non-Ok status or a missing Context.
                Toast.makeText(ReturnActivity.this, returnResponse.Message, Toast.LENGTH_SHORT).show();

            }
            // Runs for every Return reply, whichever branch was taken above.
            mProgressView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Platforms older than Eclair do not call onBackPressed themselves, so the first BACK
        // press routes there by hand.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            isDoNotDestroyService = false;
            onBackPressed();
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            // Returning true consumes the MENU key so the popup replaces the default menu.
            mMenuPopup.show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Back button listener.
     * Returns to the main screen, keeping the service running.
     */
    @Override
    public void onBackPressed() {
        // Set before finish() so onDestroy leaves the socket service running for MainActivity.
        isDoNotDestroyService = true;
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }
}
