/*
 * Keeps one WebSocket connection to the server alive as a foreground service and relays text
 * between it and app components. Subclasses supply onReceive, onSend and onClosed: outgoing text
 * arrives in a local broadcast and is handed to onSend, and incoming text frames go to onReceive.
 * Connection state lives in static fields (client, sState, IsConnected) so other components can
 * read it, and each state change refreshes the notification and broadcasts the state id with the
 * seconds left. After a close, a Handler counts down the next delay from RECONNECT_TIME_OUT one
 * tick per second and then connects again. A network change or a reconnect request cancels that
 * countdown and connects at once.
 */
package com.bellera.websocket.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.IntentCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.codebutler.android_websockets.WebSocketClient;
import com.bellera.seller.MainActivity;
import com.bellera.seller.R;
import com.bellera.utils.Logger;
import com.bellera.utils.Utils;
import com.bellera.websocket.BroadCastHelper;
import com.bellera.websocket.Values;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.TrustManagerFactory;

import org.apache.http.message.BasicNameValuePair;

public abstract class BaseWebSocketService extends Service {
    private static final int MAX_SIZE_MSG = 2097152;

    private static final String TAG = BaseWebSocketService.class.getSimpleName();
    /**
     * Backoff delays in seconds, indexed by mCount: seven retries waiting 5 through 200 s, 440 s
     * in total, before the service gives up and stays DISCONNECTED.
     */
    private static final int[] RECONNECT_TIME_OUT = {5, 10, 15, 30, 60, 120, 200}; // sec
    private static final int NOTIFICATION_ID = 1461248728;
    /**
     * Set to true only in onConnect and to false on close or error; together with client it
     * decides isConnected and whether send writes anything.
     */
    private static boolean IsConnected;
    /**
     * Sent with every handshake: a single fixed Cookie header passed to the WebSocketClient
     * constructor.
     */
    List<BasicNameValuePair> extraHeaders = Arrays.asList(
            new BasicNameValuePair("Cookie", "session=seller-evo-share")
    );
    /**
     * Static so that activities can query the state without binding; these fields keep their last
     * values after the service is destroyed.
     */
    private static State sState = State.DISCONNECTED;
    public static WebSocketClient client;
    /**
     * True while the service is shutting down, so onDisconnect skips the backoff; each new connect
     * attempt resets it to false.
     */
    private boolean mDisconnecting;
    private final IntentFilter intentFilterSend = new IntentFilter(Values.SEND_BROADCAST_ACTION);
    /**
     * Outgoing messages arrive as the Values.EXTRA string of a local broadcast and go to the
     * subclass's onSend; any exception thrown there is dropped.
     */
    private final BroadcastReceiver receiverSend = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String message = intent.getStringExtra(Values.EXTRA);
                onSend(message);
            } catch (Exception e) {
            }
        }
    };
    private final IntentFilter intentFilterReconnect = new IntentFilter(Values.RECONNECT_ACT_ACTION);
    private final BroadcastReceiver receiverReconnect = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.e(TAG, "receiverReconnect onReceive");
            try {
                // A missing extra reads as false, so the receiver stops the service rather than
                // reconnecting.
                boolean reconnectNow = intent.getBooleanExtra(Values.EXTRA_RECONNECT_NOW_OR_EXIT, false);
                reconnect(reconnectNow);
            } catch (Exception e) {
                Logger.e(TAG, "receiverReconnect onReceive", e);
            }
        }
    };
    private final IntentFilter intentFilterConnection = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    /**
     * Registered with the system context rather than LocalBroadcastManager, because
     * CONNECTIVITY_ACTION is sent by the platform.
     */
    private final BroadcastReceiver receiverConnection = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            Logger.d(TAG, "onReceive", "wifi: " + (wifi != null ? wifi.isConnected() : "null") + " mobile: " + (mobile != null ? mobile.isConnected() : "null"));

            // If either wifi or mobile is up, the backoff restarts from the first delay, any
            // pending countdown tick is cancelled, and connect runs; that call does nothing when
            // an attempt is already CONNECTING or the socket is CONNECTED.
            if ((wifi != null && wifi.isConnected()) || (mobile != null && mobile.isConnected())) {
                mCount = 0;
                mReconnectHandler.removeMessages(1);
                connect();
            } else {
                // With no network, only the state is broadcast: the notification is not refreshed
                // and no retry is scheduled until a later connectivity change.
                sState = State.DISCONNECTED;
                BroadCastHelper.reconnectBroadCast(
                        getBaseContext(),
                        sState.getId(),
                        mCurrentDelay
                );
            }
        }
    };


    /**
     * True only between onConnect and the next close or error of the current client.
     */
    public static boolean isConnected() {
        return client != null && IsConnected;
    }

    public static State getState() {
        return sState;
    }

    /**
     * Refreshes the foreground notification. The broadcast is skipped while mCount is 0 and a
     * countdown is still running. In every other case it broadcasts the state id and the seconds
     * left.
     */
    private void sendReconnectBroadcast() {
        // The notification is rebuilt on every call so that its icon and text follow sState and
        // mCurrentDelay.
        startForeground(NOTIFICATION_ID, getNotification());
        // For example, when the connectivity receiver resets mCount and cancels a countdown
        // midway, the leftover mCurrentDelay keeps later broadcasts quiet until a new countdown
        // raises mCount or disconnect clears the delay.
        if (mCount == 0 && mCurrentDelay != 0) {
            return;
        }

        BroadCastHelper.reconnectBroadCast(
                this,
                sState.getId(),
                mCurrentDelay
        );
    }

    /**
     * True cancels any pending countdown tick and connects now; false stops the service, whose
     * onDestroy then closes the socket without retrying.
     */
    private void reconnect(boolean reconnectNow) {
        Logger.e(TAG, "reconnect", "reconnectNow: " + reconnectNow);
        if (reconnectNow) {
            // Once every retry is used up, a requested reconnect starts the backoff again.
            if (mCount >= RECONNECT_TIME_OUT.length)
                mCount = 0;

            mReconnectHandler.removeMessages(1);
            connect();
        } else {
            stopSelf();
        }
    }

    public abstract void onReceive(String message);

    public abstract void onSend(String message);

    /**
     * Called when the socket closes.
     */
    public abstract void onClosed();

    /**
     * Index 0 selects the first server URL from Values.getURL; otherUrl false lets the call be
     * ignored while an attempt is CONNECTING.
     */
    private void connect() {
        connect(0, false);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.d(TAG, "onCreate");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiverSend, intentFilterSend);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiverReconnect, intentFilterReconnect);
        registerReceiver(receiverConnection, intentFilterConnection);
        mCount = 0;
        connect();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.d(TAG, "onDestroy");
        stopForeground(true);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverSend);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverReconnect);
        unregisterReceiver(receiverConnection);
        // This must come before disconnect(); otherwise the close callback would start a new
        // countdown on a service that is being destroyed.
        mDisconnecting = true;
        disconnect();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Binding is not supported, so components reach this service only through broadcasts and
        // the static accessors.
        return null;
    }

    public Notification getNotification() {

        int iconId = R.drawable.ic_launcher_off;
        String state = getString(R.string.reconnect_not_connection);
        switch (sState) {
            case CONNECTED:
                iconId = R.drawable.ic_launcher_on;
                state = getString(R.string.reconncet_connection_active);
                break;
            case CONNECTING:
                iconId = R.drawable.ic_launcher_connecting;
                state = getString(R.string.reconnect_connecting);
                break;
            case DISCONNECTED:
                iconId = R.drawable.ic_launcher_off;
                // The DISCONNECTED text separates a lost server link from having no internet at
                // all.
                state = Utils.isInetConnected(this)
                        ? getString(R.string.reconnect_not_connection)
                        : getString(R.string.reconnect_no_internet_connection);
                break;
            case WILL_BE_CONNECTING:
                iconId = R.drawable.ic_launcher_off;
                // Shows the countdown seconds, which is why each handler tick refreshes the
                // notification.
                state = getString(R.string.reconncet_next_sproba) + " " + mCurrentDelay + " " + getString(R.string.reconnect_sek);
                break;
        }

        Intent notificationIntent = new Intent(this, MainActivity.class);
        ComponentName cn = notificationIntent.getComponent();
        // Tapping the notification restarts MainActivity's task, and the intent carries
        // Values.DO_NOT_DESTOY_SERVICE_ACTION set to true; FLAG_UPDATE_CURRENT replaces the extras
        // of an existing PendingIntent on each refresh.
        Intent restartIntent = IntentCompat.makeRestartActivityTask(cn);
        restartIntent.putExtra(Values.DO_NOT_DESTOY_SERVICE_ACTION, true);

        NotificationCompat.Builder nb = new NotificationCompat.Builder(this)
                .setSmallIcon(iconId)
                .setContentText(state)
                .setContentIntent(PendingIntent.getActivity(this,
                        2014, restartIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setContentTitle(getString(R.string.app_name));

        return nb.getNotification();
    }

    /**
     * The ids are what the reconnect broadcasts carry; valueOfInteger maps them back, for example
     * 3 to WILL_BE_CONNECTING, and throws a RuntimeException for any id outside 0 to 3.
     */
    public enum State {
        CONNECTED(0), CONNECTING(1), DISCONNECTED(2), WILL_BE_CONNECTING(3);
        private final int id;

        State(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        public static State valueOfInteger(int id) {
            for (State enumValue : State.class.getEnumConstants()) {
                if (enumValue.getId() == id)
                    return enumValue;
            }
            throw new RuntimeException("Перечисление с номером -" + id + "не найдено");
        }
    }

    /**
     * Seconds left in the current countdown: set from RECONNECT_TIME_OUT on close, decremented on
     * each handler tick, and zeroed by disconnect.
     */
    private int mCurrentDelay;

    /**
     * Retries used since the last successful connect, and also the index of the next delay, so it
     * runs from 0 to 7.
     */
    private int mCount;
    /**
     * Each message with what == 1 is one countdown tick. Tracing a delay of 5: ticks broadcast 5,
     * 4, 3, 2 and 1 one second apart, decrementing after each, and the sixth tick finds 0 and
     * connects. removeMessages(1) elsewhere cancels the chain.
     */
    private Handler mReconnectHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            if (mCurrentDelay <= 0)
                connect();
            else {
                sState = State.WILL_BE_CONNECTING;
                sendReconnectBroadcast();

                Message msg1 = new Message();
                msg1.what = 1;
                mReconnectHandler.sendMessageDelayed(msg1, 1000);
                mCurrentDelay--;

            }
        }
    };

    /**
     * indexUrl picks the server URL through Values.getURL; otherUrl true bypasses the CONNECTING
     * check so that an attempt on another URL can start while the previous one is still marked
     * CONNECTING.
     */
    private void connect(final int indexUrl, final boolean otherUrl) {
        Logger.d(TAG, "connect", " sState: " + sState);
        // Connect to center service
        if (otherUrl || sState != State.CONNECTING) {
            // Nothing happens once CONNECTED, so repeated connect() calls from receivers or ticks
            // cannot open a second socket.
            if (sState != State.CONNECTED) {
                mDisconnecting = false;
                try {
                    // The state switches to CONNECTING before any I/O, so a repeated connect()
                    // call is stopped by the guard above.
                    sState = State.CONNECTING;
                    sendReconnectBroadcast();
                    try {

                        // Load CAs from the bundled certificate asset
                        CertificateFactory cf = CertificateFactory.getInstance("X.509");
                        // The trusted CA comes from the bundled es-b.cer asset; any failure while
                        // building the trust managers is only printed, and the attempt continues
                        // with the client created below.
                        InputStream caInput = new BufferedInputStream(getAssets().open("es-b.cer"));
                        Certificate ca;
                        try {
                            ca = cf.generateCertificate(caInput);
                            System.out.println("ca=" + ((X509Certificate) ca).getSubjectDN());
                            Log.d(TAG, "ca=" + ((X509Certificate) ca).getSubjectDN());
                        } finally {
                            caInput.close();
                        }

                        // Create a KeyStore containing our trusted CAs
                        String keyStoreType = KeyStore.getDefaultType();
                        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                        // load(null, null) creates an empty keystore, which then holds the bundled
                        // certificate as its single trusted entry.
                        keyStore.load(null, null);
                        keyStore.setCertificateEntry("ca", ca);

                        // Create a TrustManager that trusts the CAs in our KeyStore
                        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                        TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                        tmf.init(keyStore);

                        // Set through a static method of WebSocketClient before the client below
                        // is constructed.
                        WebSocketClient.setTrustManagers(tmf.getTrustManagers());

                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    } catch (CertificateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (KeyStoreException e) {
                        e.printStackTrace();
                    }

                    client = new WebSocketClient(URI.create(Values.getURL(this, indexUrl)), new WebSocketClient.Listener() {
                        @Override
                        public void onConnect() {
                            sState = State.CONNECTED;
                            sendReconnectBroadcast();

                            IsConnected = true;
                            // mCount returns to 0 only after a successful handshake, so the next
                            // drop starts again from the 5-second delay.
                            mCount = 0;
                        }

                        @Override
                        public void onMessage(String s) {
                            BaseWebSocketService.this.onReceive(s);
                        }

                        @Override
                        public void onMessage(byte[] data) {

                        }

                        @Override
                        public void onDisconnect(int code, String reason) {
                            Logger.d(TAG, "onClose " + code + " " + reason);
                            // The subclass hears about every close first, including closes that
                            // are followed by a retry.
                            onClosed();
                            if (code == 2 && indexUrl < 0) {
                                connect(indexUrl + 1, true);
                            } else {
                                sState = State.DISCONNECTED;
                                IsConnected = false;
                                sendReconnectBroadcast();

                                // There is no retry while shutting down or offline; when the
                                // network comes back, the connectivity receiver connects instead.
                                if (mDisconnecting)
                                    return;
                                if (!Utils.isInetConnected(BaseWebSocketService.this))
                                    return;

                                // Example: on the third drop in a row, mCount is 2, so a 15 s
                                // countdown starts and mCount becomes 3, with the first tick
                                // posted at once. After the seventh drop the retries are used up
                                // and the state stays DISCONNECTED until a reconnect request or a
                                // network change.
                                if (mCount < RECONNECT_TIME_OUT.length) {
                                    mCurrentDelay = RECONNECT_TIME_OUT[mCount++];
                                    sState = State.WILL_BE_CONNECTING;

                                    sendReconnectBroadcast();

                                    Message msg = new Message();
                                    msg.what = 1;
                                    mReconnectHandler.sendMessage(msg);
                                } else {
                                    sState = State.DISCONNECTED;
                                    sendReconnectBroadcast();
                                }
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            Logger.e(TAG, "connect WebSocketException", e);
                            // This path schedules no countdown itself; it only records the failure
                            // and refreshes the notification and broadcast.
                            sState = State.DISCONNECTED;
                            IsConnected = false;
                            sendReconnectBroadcast();
                        }
                    }, extraHeaders);
                    client.connect();

                } catch (Exception e) {
                    // A failure while creating or starting the client marks the service
                    // DISCONNECTED without scheduling a countdown.
                    Logger.e(TAG, "connect WebSocketException", e);
                    sState = State.DISCONNECTED;
                    sendReconnectBroadcast();
                }
            }
        }
    }

    /**
     * Clears the retry counter, the countdown and any pending tick before closing, so a later
     * connect starts from the first delay.
     */
    private void disconnect() {
        Logger.d(TAG, "disconnect");
        mCount = 0;
        mCurrentDelay = 0;
        mReconnectHandler.removeMessages(1);
        try {
            if (client != null)
                client.disconnect();
        } catch (Exception e) {
            Logger.e(TAG, "disconnect", e);
        }
    }

    /**
     * Messages are written only while connected; otherwise, or if sending throws, they are dropped
     * without notice and not queued.
     */
    protected void send(String message) {
        try {
            if (client != null && IsConnected)
                client.send(message);
        } catch (Exception ignored) {
        }
    }
}
