/*
 * Requests the list of scans for the client's current scan id from the server as soon as the
 * activity is created, and shows the reply in a ListView. A local broadcast receiver passes each
 * incoming message to receive(), which refills the shared list and tells the adapter to redraw. A
 * static flag, set by the intent extra, the menu, the back button and the exit item, tells
 * onDestroy whether to stop WebSocketService, and onDestroy resets that flag afterwards.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.MenuItem;
import com.bellera.adapters.ScanListAdapter;
import com.bellera.client.Client;
import com.bellera.service.model.ResponseStatusEnum;
import com.bellera.utils.Logger;
import com.bellera.utils.MenuPopup;
import com.bellera.websocket.Methods;
import com.bellera.websocket.Values;
import com.bellera.websocket.gson.GsonHelper;
import com.bellera.websocket.request.BaseRequest;
import com.bellera.websocket.request.models.ConfirmVendorModel;
import com.bellera.websocket.response.BaseResponse;
import com.bellera.websocket.response.models.ScanListModel;
import com.bellera.websocket.service.WebSocketService;

import java.util.ArrayList;
import java.util.List;

public class ScanListActivity extends BaseActivity implements View.OnClickListener {

    private final static String TAG = ScanListActivity.class.getSimpleName();
    /**
     * Static and shared by all instances; onDestroy stops the socket service only when it is
     * false.
     */
    public static boolean isDoNotDestroyService = false;

    private final IntentFilter intentFilterListScan = new IntentFilter(Values.LISTSCAN_BROADCAST_ACTION);
    /**
     * The same list object is handed to the adapter, so it must be changed in place and not
     * replaced by a new list.
     */
    private List<ScanListModel> mScanList = new ArrayList<ScanListModel>();

    private MyApp mMyApp;
    private LinearLayout mLinear;
    private ListView mListScans;
    private ScanListAdapter mAdapter;
    private MenuPopup mMenuPopup;
    private Client mClient;

    protected NotificationManager notifyMng;

    /**
     * Pulls the message string from the broadcast extra and logs any exception thrown while
     * handling it, so a malformed reply does not crash the activity.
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

        setContentView(R.layout.activity_scanlist);


        //Init App bar menu
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setCustomView(R.layout.action_bar_main);

        mMyApp = MyApp.getInstance();
        mClient = mMyApp.getClient();

        mLinear = (LinearLayout) findViewById(R.id.root_layout);
        // Applies the app typeface to the view tree that contains the root layout.
        applyTypeface(getParentView(mLinear), getTypeface(this));


        mListScans = (ListView) findViewById(R.id.lvAddresses);

        mAdapter = new ScanListAdapter(this, mScanList);
        mListScans.setAdapter(mAdapter);

        Intent intent = getIntent();
        // A caller can pre-set the flag through the intent; without the extra the flag keeps its
        // current static value.
        if (intent!=null && intent.hasExtra(Values.DO_NOT_DESTOY_SERVICE_ACTION))
            isDoNotDestroyService = intent.getBooleanExtra(Values.DO_NOT_DESTOY_SERVICE_ACTION, false);

        {
            ConfirmVendorModel getRequest = new ConfirmVendorModel();
            getRequest.Uid = mClient.getClientUid();
            // Debug is always sent as true in this request.
            getRequest.Debug = true;
            getRequest.CheckId = mClient.getCurrentScanId();
            String getListJson = GsonHelper.toJson(new BaseRequest.SetScanListModel(getRequest));
            // The wait toast appears and the request is sent only when serialization gives a
            // non-null string.
            if (getListJson != null) {
                Toast.makeText(ScanListActivity.this, R.string.wait, Toast.LENGTH_SHORT).show();
                send(getListJson);
            }
        }

        // Registration happens after the request above has been sent.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilterListScan);
        notifyMng = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        initPopupMenu();
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.absBtnMainMenu:
                mMenuPopup.show();
                break;

            default:
                break;
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // No items are handled here; every selection goes to the base class.
        return super.onOptionsItemSelected(item);
    }

    private void initPopupMenu() {

        MenuBuilder menuBuilder = new MenuBuilder(this);
        menuBuilder.add(1, 1, 0, R.string.menu_main_home);
        menuBuilder.add(1, 2, 0, R.string.menu_main_verapp);
        menuBuilder.add(1, 3, 0, R.string.menu_main_about);
        menuBuilder.add(1, 4, 0, R.string.menu_main_exit);
        menuBuilder.add(1, 5, 0, R.string.menu_login_exit);

        View menuView = mActionBar.getCustomView().findViewById(R.id.absBtnMainMenu);
        mMenuPopup = new MenuPopup(this, menuBuilder, menuView);
        mMenuPopup.setOnMenuItemClickListener(new MenuPopup.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(int itemID) {

                // Each navigation branch sets the flag to true before finish(), so the service
                // survives for the next screen; only the last branch leaves it false.
                switch (itemID) {

                    case 0:
                        isDoNotDestroyService = true;
                        startActivity(new Intent(getBaseContext(), MainActivity.class));
                        finish();
                        break;

                    case 1:
                        isDoNotDestroyService = true;
                        startActivity(new Intent(getBaseContext(), AppVersionActivity.class));
                        finish();
                        break;

                    case 2:
                        isDoNotDestroyService = true;
                        startActivity(new Intent(getBaseContext(), AboutUsActivity.class));
                        finish();
                        break;

                    case 3:
                        isDoNotDestroyService = true;
                        // Clears the stored client before showing the login screen.
                        mClient.clearClient();
                        startActivity(new Intent(getBaseContext(), LoginActivity.class));
                        finish();
                        break;

                    case 4:
                        isDoNotDestroyService = false;
                        finish();
                        break;
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // The flag is read before it is reset, so the reset only affects the next activity that
        // relies on its default.
        if (!isDoNotDestroyService)
            stopService(new Intent(this, WebSocketService.class));
        isDoNotDestroyService = false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Closes the screen whenever the client no longer has a Uid, for example after the logout
        // branch cleared it.
        if (!mClient.isExistClientUid()) {
            finish();
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On platforms older than Eclair the first BACK press is routed to onBackPressed by hand.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            isDoNotDestroyService = false;
            onBackPressed();
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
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

        // Keeps WebSocketService running while returning to MainActivity.
        isDoNotDestroyService = true;
        Intent intent = new Intent(getBaseContext(), MainActivity.class);
        startActivity(intent);
        finish();
    }


    /**********************************************************************************************
     * Work with Server
     *********************************************************************************************/

    @Override
    protected void receive(String message) {
        // Only replies whose MethodId is ListScan are handled; all other broadcast messages are
        // ignored.
        BaseResponse baseResponse = GsonHelper.fromJson(message, BaseResponse.class);
        if (baseResponse.MethodId == Methods.ListScan.getId()) {
            hideAlertDialog();

            BaseResponse.GetScanListResponse getResponse = GsonHelper.fromJson(message, BaseResponse.GetScanListResponse.class);

            // A null parse result is reported as a service error when the device is online and as
            // a connection error otherwise.
            if (getResponse == null) {

                if (isOnline()) {
                    showInfoDialog(R.string.msg_services_connection_error);
                } else {
                    showInfoDialog(R.string.msg_connection_error);
                }

            } else if (getResponse.Status == ResponseStatusEnum.Ok.getId() && getResponse.Context != null) {

                // An Ok reply with an empty list leaves the rows already shown unchanged; a
                // non-empty one replaces them all.
                if (getResponse.Context != null && getResponse.Context.size() > 0) {
                    mScanList.clear();
                    mScanList.addAll(getResponse.Context);
                    mAdapter.notifyDataSetChanged();
                }

            }
        }


    }
}
