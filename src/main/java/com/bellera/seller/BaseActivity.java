/*
 * Base screen for the seller app. It starts the WebSocketService, listens for local broadcasts
 * about reconnection state and server version replies, and turns them into a reconnect dialog or a
 * forced-update dialog. Outgoing socket messages go out as local broadcasts through send().
 * Incoming ones reach the overridable receive() hook through the receiver field. The reconnect and
 * version receivers are registered in onCreate and unregistered in onDestroy, so they stay active
 * while the activity is stopped. The class also tracks one info dialog, one reconnect dialog and
 * one version dialog, and offers typeface and view-tree helpers.
 */
package com.bellera.seller;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.bellera.client.Client;
import com.bellera.client.ClientPref;
import com.bellera.dialog.ReconnectDialog;
import com.bellera.service.model.ResponseStatusEnum;
import com.bellera.utils.Logger;
import com.bellera.utils.Utils;
import com.bellera.websocket.BroadCastHelper;
import com.bellera.websocket.Methods;
import com.bellera.websocket.Values;
import com.bellera.websocket.gson.GsonHelper;
import com.bellera.websocket.response.BaseResponse;
import com.bellera.websocket.response.models.VersionModelResponseModel;
import com.bellera.websocket.service.BaseWebSocketService;
import com.bellera.websocket.service.WebSocketService;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.apache.commons.lang3.StringUtils;

public class BaseActivity extends SherlockFragmentActivity implements ReconnectDialog.OnActionListener {
  public static final String EXTRA_ACTIVITY_TITLE = "EXTRA_ACTIVITY_TITLE";
  public final static String HELP_DIALOG_NEAR = "HELP_DIALOG_NEAR";
  public static final String HELP_DIALOG_FAR = "HELP_DIALOG_FAR";
  public static final String HELP_DIALOG_CHEAP = "HELP_DIALOG_CHEAP";
  public static final String HELP_DIALOG_HARD = "HELP_DIALOG_HARD";
  private static final String TAG = BaseActivity.class.getSimpleName();
  protected final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
  public ActionBar mActionBar;
  protected AlertDialog mAlertDialog;
  protected ConnectivityManager mConnectivityManager;
  protected InputMethodManager mInputManager;
  protected Handler mUiHandler;
  protected ClientPref mClientPreferences;
  @SuppressWarnings("unused")
  private Thread mUiThread;
  private Client mClient;
  private ReconnectDialog mReconnectDialog;
  private MyApp mApp;
  private AlertDialog mVersionDialog;
  /**
   * Passes the string under Values.EXTRA to receive(); any exception from a subclass handler is
   * logged here instead of escaping onReceive.
   */
  protected final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(final Context context, Intent intent) {
      try {
        String message = intent.getStringExtra(Values.EXTRA);
        receive(message);
      } catch (Exception e) {
        Logger.e(TAG, "BroadcastReceiver onReceive", e);
      }
    }
  };
  private final IntentFilter intentFilterReconnect = new IntentFilter(Values.RECONNECT_ACTION);
  protected final BroadcastReceiver receiverReconnect = new BroadcastReceiver() {
    @Override
    public void onReceive(final Context context, Intent intent) {
      Logger.e(TAG, "receiverReconnect onReceive");
      try {
        // A missing state extra defaults to 0 before mapping through State.valueOfInteger, and a
        // missing delay becomes -1.
        BaseWebSocketService.State state = BaseWebSocketService.State.valueOfInteger(intent.getIntExtra(Values.EXTRA_RECONNECT_STATE, 0));
        int delay = intent.getIntExtra(Values.EXTRA_RECONNECT_DELAY, -1);
        reconnect(state, delay);
      } catch (Exception e) {
        Logger.e(TAG, "receiverReconnect onReceive", e);
        e.printStackTrace();
      }
    }
  };
  private final IntentFilter intentFilterGetVersion = new IntentFilter(Values.GET_VERSION_BROADCAST_ACTION);
  protected final BroadcastReceiver receiverGetVersion = new BroadcastReceiver() {
    @Override
    public void onReceive(final Context context, Intent intent) {
      try {
        String message = intent.getStringExtra(Values.EXTRA);
        // Parsed replies are acted on only when they are non-null and their MethodId is
        // GetVersion; all other broadcasts on this action are ignored.
        BaseResponse.GetVersionResponse response = GsonHelper.fromJson(message, BaseResponse.GetVersionResponse.class);
        if (response != null && response.MethodId == Methods.GetVersion.getId()) {
          VersionModelResponseModel m = response.Context;
          if (response.Status == ResponseStatusEnum.Ok.getId() && m != null) {
            // The server-reported client version is saved to preferences first, so the check on
            // the next line compares the app version against that freshly stored value.
            mClientPreferences.CurrentVersion(m.VersionClient);
            if (!Utils.isAvailableVersion(mApp.getAppVersion(), mClientPreferences.CurrentVersion())) {
              // The reconnect dialog is dismissed so the update dialog is the one left on screen.
              if (mReconnectDialog != null && mReconnectDialog.isShowing()) {
                mReconnectDialog.dismiss();
              }
              showVersionDialog();
            }
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
        Logger.e(TAG, "BroadcastReceiver onReceive", e);
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Runs on every creation; when the service is already running, Android passes it another start
    // command rather than a second instance.
    startService(new Intent(this, WebSocketService.class));
    mApp = MyApp.getInstance();
    mClient = mApp.getClient();
    mClientPreferences = new ClientPref(this);
    mConnectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    mActionBar = getSupportActionBar();
    if (mActionBar != null) {
      mActionBar.setDisplayShowCustomEnabled(true);
      mActionBar.setDisplayShowTitleEnabled(false);
      mActionBar.setDisplayShowHomeEnabled(false);
      mActionBar.setIcon(R.drawable.ic_menu);
    }
    mUiThread = Thread.currentThread();
    mUiHandler = new Handler();
    // Every subclass is locked to portrait.
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    LocalBroadcastManager.getInstance(this).registerReceiver(receiverReconnect, intentFilterReconnect);
    LocalBroadcastManager.getInstance(this).registerReceiver(receiverGetVersion, intentFilterGetVersion);
    // Get tracker.
    Tracker t = ((MyApp) getApplication()).getTracker(MyApp.TrackerName.APP_TRACKER);
    // Set screen name.
    t.setScreenName(getClass().getName());
    // Send a screen view.
    t.send(new HitBuilders.ScreenViewBuilder().build());
  }

  /**
   * CONNECTING, WILL_BE_CONNECTING and DISCONNECTED show the dialog and update its text; any other
   * state dismisses it. For example, WILL_BE_CONNECTING with delay 5 shows the dialog and calls
   * willBeReconnect(5).
   */
  private void reconnect(BaseWebSocketService.State state, int delay) {
    Logger.e(TAG, "reconnect", "state: " + state.toString() + " delay: " + delay);
    if (state == BaseWebSocketService.State.CONNECTING || state == BaseWebSocketService.State.WILL_BE_CONNECTING || state == BaseWebSocketService.State.DISCONNECTED) {
      try {
        // Created lazily and reused across broadcasts, with this activity as its action listener.
        if (mReconnectDialog == null) {
          mReconnectDialog = new ReconnectDialog(this, this);
        }
        if (!mReconnectDialog.isShowing()) {
          mReconnectDialog.show();
        }
        switch (state) {
          case CONNECTING:
            mReconnectDialog.connecting();
            break;
          case WILL_BE_CONNECTING:
            mReconnectDialog.willBeReconnect(delay);
            break;
          case DISCONNECTED:
            mReconnectDialog.disconnected();
            break;
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else {
      if (mReconnectDialog != null && mReconnectDialog.isShowing()) {
        try {
          mReconnectDialog.dismiss();
          // Cleared so the next reconnecting state builds a fresh dialog.
          mReconnectDialog = null;
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Closes the reconnect dialog and drops it only when it is currently showing.
   */
  public void hideReconnectDialog() {
    if (mReconnectDialog != null && mReconnectDialog.isShowing()) {
      mReconnectDialog.dismiss();
      mReconnectDialog = null;
    }
  }

  /**
   * When online, broadcasts a reconnect request with true to the socket service. Otherwise it
   * opens the system settings so the user can turn on a network.
   */
  public void reconnectNow(boolean isOnline) {
    if (isOnline) {
      BroadCastHelper.reconnectBroadCast(this, true);
    } else {
      startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
    }
  }

  /**
   * Broadcasts the reconnect flag as false before finishing this activity.
   */
  public void exit() {
    BroadCastHelper.reconnectBroadCast(this, false);
    finish();
  }

  /**
   * Hands the message to the socket service asynchronously through a local broadcast; no result or
   * error comes back to the caller.
   */
  protected void send(String message) {
    BroadCastHelper.sendBroadCast(this, Values.SEND_BROADCAST_ACTION, message);
  }

  /**
   * Empty hook; subclasses override it to handle the messages that the receiver field forwards.
   */
  protected void receive(String message) {
  }

  /**
   * Returns false when there is no connectivity manager or no active network; a network that is
   * still connecting counts as online.
   */
  public boolean isOnline() {
    boolean result = false;
    if (mConnectivityManager != null) {
      NetworkInfo nInfo = mConnectivityManager.getActiveNetworkInfo();
      result = nInfo != null && nInfo.isConnectedOrConnecting();
    }
    return result;
  }

  /**
   * The info-dialog overloads all funnel into the three-argument version, using an empty title
   * when none is given.
   */
  public void showInfoDialog(int messageResId) {
    showInfoDialog(messageResId, null);
  }

  public void showInfoDialog(int messageResId, final Runnable okEvent) {
    showInfoDialog("", getString(messageResId), okEvent);
  }
  
  public void showInfoDialog(String message, final Runnable okEvent) {
    showInfoDialog("", message, okEvent);
  }

  public void showInfoDialog(String message) {
    showInfoDialog("", message, null);
  }

  public void showInfoDialog(String title, String message) {
    showInfoDialog(title, message, null);
  }

  public void showInfoDialog(String title, String message, final Runnable okEvent) {
    // Any previous info dialog is closed first, so mAlertDialog always refers to the latest one.
    hideAlertDialog();
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    // Null title or message become empty strings. The dialog can't be cancelled, so only the OK
    // button, placed in the negative slot, closes it and then runs okEvent if it is non-null.
    builder.setTitle(StringUtils.defaultString(title)).setMessage(StringUtils.defaultString(message)).setCancelable(false).setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (okEvent != null) {
          okEvent.run();
        }
      }
    });
    mAlertDialog = builder.create();
    mAlertDialog.show();
  }

  /**
   * Dismisses the info dialog only when it is showing, then clears the reference.
   */
  public void hideAlertDialog() {
    if (mAlertDialog != null && mAlertDialog.isShowing()) {
      mAlertDialog.dismiss();
      mAlertDialog = null;
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    GoogleAnalytics.getInstance(this).reportActivityStart(this);
  }

  @Override
  protected void onStop() {
    super.onStop();
    GoogleAnalytics.getInstance(this).reportActivityStop(this);
  }

  /**
   * The input manager is fetched again on each resume.
   */
  protected void onResume() {
    super.onResume();
    mInputManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
    // The update dialog is checked on every resume, here against the client's current version
    // rather than the value stored in preferences.
    if (!Utils.isAvailableVersion(mApp.getAppVersion(), mClient.getCurrentVersion())) {
      showVersionDialog();
    }
  }
  
  public void showVersionDialog() {
    // Skips creation while a version dialog is already visible, so repeated version replies don't
    // stack dialogs.
    if (mVersionDialog == null || !mVersionDialog.isShowing()) {
      try {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.update_old_version)).setCancelable(false).setPositiveButton(getString(R.string.update_google_play), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            try {
              Intent marketIntent = new Intent(Intent.ACTION_VIEW);
              marketIntent.setData(Uri.parse(getString(R.string.market_link)));
              startActivity(marketIntent);
            } catch (Exception e) {
              // Shows a toast when no app can open the store link.
              runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  Toast.makeText(BaseActivity.this, getString(R.string.update_install_google_play), Toast.LENGTH_SHORT).show();
                }
              });
            }
          }
        }).setNegativeButton(R.string.menu_login_exit, new DialogInterface.OnClickListener() {
          // The exit button dismisses the dialog, then calls exit(), which broadcasts the false
          // reconnect flag and finishes the activity.
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            exit();
          }
        }).setOnKeyListener(new DialogInterface.OnKeyListener() {
          @Override
          public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
            // Returning true for the back key consumes it. Together with setCancelable(false),
            // this means the dialog can only be left through its two buttons.
            return i == KeyEvent.KEYCODE_BACK;
          }
        });
        mVersionDialog = builder.create();
        mVersionDialog.show();
      } catch (Exception e) {  }
    }
  }

  @Override
  public void onDestroy() {
    // Receivers are removed and all three dialogs are closed before super.onDestroy, so no
    // broadcast or dialog outlives the window.
    LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverReconnect);
    LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverGetVersion);
    hideAlertDialog();
    hideReconnectDialog();
    hideVersionDialog();
    super.onDestroy();
    // Releases drawables in the tree under root_layout, then requests garbage collection.
    unbindDrawables(findViewById(R.id.root_layout));
    System.gc();
  }

  /**
   * Clears each background's callback so the drawable no longer holds a reference to its view,
   * then recurses and empties the groups. AdapterView is skipped because it throws
   * UnsupportedOperationException on removeAllViews.
   */
  private void unbindDrawables(View view) {
    if (view.getBackground() != null) {
      view.getBackground().setCallback(null);
    }
    if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        unbindDrawables(((ViewGroup) view).getChildAt(i));
      }
      ((ViewGroup) view).removeAllViews();
    }
  }
  
  /**
   * Loads the font from assets again on each call; nothing is cached.
   */
  public static Typeface getTypeface(Context c) {
    return Typeface.createFromAsset(c.getAssets(), "helvetica.ttf");
  }

  /**
   * Returns the root of v's view hierarchy cast to ViewGroup, or null when v is null.
   */
  public static ViewGroup getParentView(View v) {
    ViewGroup vg = null;
    if (v != null) {
      vg = (ViewGroup) v.getRootView();
    }
    return vg;
  }

  /**
   * Walks the tree depth-first: groups are descended into, text widgets at the leaves get the
   * typeface, and other leaf views are left unchanged. A null group does nothing.
   */
  public static void applyTypeface(ViewGroup v, Typeface f) {
    if (v != null) {
      int vgCount = v.getChildCount();
      for (int i = 0; i < vgCount; i++) {
        if (v.getChildAt(i) != null) {
          if (v.getChildAt(i) instanceof ViewGroup) {
            applyTypeface((ViewGroup) v.getChildAt(i), f);
          } else {
            View view = v.getChildAt(i);
            if (view instanceof TextView) {
              ((TextView) view).setTypeface(f);
            } else if (view instanceof EditText) {
              ((EditText) view).setTypeface(f);
            } else if (view instanceof Button) {
              ((Button) view).setTypeface(f);
            }
          }
        }
      }
    }
  }

  /**
   * Dismisses the version dialog only when it is showing, then clears the reference so
   * showVersionDialog can build a new one.
   */
  public void hideVersionDialog() {
    if (mVersionDialog != null && mVersionDialog.isShowing()) {
      mVersionDialog.dismiss();
      mVersionDialog = null;
    }
  }

  /**
   * Looks up the input method service on each call and hides the keyboard tied to the window of
   * the given view.
   */
  public void hideKeyboard(View view) {
    InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
  }
}
