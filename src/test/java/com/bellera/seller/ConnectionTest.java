/*
 * Exercises how the app reports its connection: the ReconnectDialog and notification while the
 * server is unreachable, reconnecting when the network returns, the offline dialog, the version
 * dialog and the request timeout. Tests that stop the server call serverDown inside try and
 * serverUp in finally, so later tests find it running. Socket state is read from
 * BaseWebSocketService's static fields. Timed behaviour is driven with idleFor, which advances the
 * main looper's clock, while await polls for events arriving on socket threads.
 */
package com.bellera.seller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;

import com.bellera.dialog.ReconnectDialog;
import com.codebutler.android_websockets.WebSocketClient;
import com.bellera.websocket.BroadCastHelper;
import com.bellera.websocket.service.BaseWebSocketService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The connection state, the version check and the request timeout. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest extends Host {
    /**
     * Id the test looks the notification up by; notificationText works only if the app posts under
     * this same id.
     */
    private static final int NOTIFICATION_ID = 1461248728;

    /**
     * Gives the latest dialog only when it is a ReconnectDialog that is still showing, so a
     * dismissed or different dialog reads as null.
     */
    private static Dialog reconnectDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof ReconnectDialog && dialog.isShowing() ? dialog : null;
    }

    private static String dialogText(int id) {
        Dialog dialog = reconnectDialog();
        // Empty string when no reconnect dialog is up, letting await conditions compare text
        // without a null check.
        return dialog == null ? "" : text(dialog.getWindow().getDecorView(), id);
    }

    private static String notificationText() {
        NotificationManager manager = app().getSystemService(NotificationManager.class);
        // Reads the content text extra; String.valueOf turns a missing text into "null" instead of
        // throwing.
        return String.valueOf(shadowOf(manager).getNotification(NOTIFICATION_ID).extras.getCharSequence("android.text"));
    }

    private static void offline() {
        // With no active network the app sees no connection at all.
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    @Test
    public void lostConnectionRetriesWithGrowingDelaysAndRetryConnects() throws Exception {
        serverDown();
        try {
            loggedIn();
            launch(AboutUsActivity.class);
            String next = app().getString(R.string.reconncet_next_sproba);
            String seconds = app().getString(R.string.reconnect_sek);
            // The message is the next-attempt label, the delay and the seconds label; the first
            // delay is 5, and after idling 5 seconds the next one announced is 10.
            await("first retry", () -> dialogText(R.id.message).equals(next + " 5 " + seconds));
            assertEquals(app().getString(R.string.reconnect_not_connection), dialogText(R.id.title));
            assertEquals(next + " 5 " + seconds, notificationText());
            idleFor(5);
            await("second retry", () -> dialogText(R.id.message).equals(next + " 10 " + seconds));
        } finally {
            // The server is back before the retry button is tapped, so that retry can connect.
            serverUp();
        }
        reconnectDialog().findViewById(R.id.btnOk).performClick();
        connected();
        await("dialog closed", () -> reconnectDialog() == null);
        assertEquals(app().getString(R.string.reconncet_connection_active), notificationText());
    }

    @Test
    public void networkBackDuringTheCountdownConnectsOnceAndEndsTheCountdown() throws Exception {
        serverDown();
        try {
            loggedIn();
            launch(AboutUsActivity.class);
            // Waits for the countdown state before the server returns.
            await("countdown", () -> BaseWebSocketService.getState() == BaseWebSocketService.State.WILL_BE_CONNECTING);
        } finally {
            serverUp();
        }
        // A connectivity broadcast during the countdown must connect at once instead of waiting
        // for the countdown to end.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        connected();
        WebSocketClient socket = BaseWebSocketService.client;
        idleFor(6);
        // Idling past the countdown after connecting must leave the same client object, so the
        // countdown did not start a second connection.
        assertSame(socket, BaseWebSocketService.client);
        assertEquals(BaseWebSocketService.State.CONNECTED, BaseWebSocketService.getState());
    }

    @Test
    public void aClosedScreenNoLongerShowsTheConnectionState() {
        loggedIn();
        Activity about = launch(AboutUsActivity.class);
        connected();
        await("dialog closed", () -> reconnectDialog() == null);
        about.finish();
        // Destroys the finished screen before the broadcast, so nothing is left that could show
        // the dialog.
        reap();
        BroadCastHelper.reconnectBroadCast(app(), BaseWebSocketService.State.DISCONNECTED.getId(), 0);
        // Zero seconds runs the tasks already due, delivering the broadcast.
        idleFor(0);
        assertNull(reconnectDialog());
    }

    @Test
    public void offlineDialogOffersSettingsAndExit() throws Exception {
        serverDown();
        try {
            offline();
            loggedIn();
            // launcher waits for the splash to finish, and next opens the screen it started.
            launcher();
            Activity main = next();
            await("offline dialog", () -> dialogText(R.id.title).equals(app().getString(R.string.reconnect_no_internet_connection)));
            assertEquals(app().getString(R.string.settings), dialogText(R.id.btnOk));
            reconnectDialog().findViewById(R.id.btnOk).performClick();
            // btnOk, labelled Settings, starts the system settings screen; the dialog stays up, so
            // btnNo can be tapped next and finishes MainActivity.
            Intent settings = shadowOf(main).getNextStartedActivity();
            assertEquals(Settings.ACTION_SETTINGS, settings.getAction());
            reconnectDialog().findViewById(R.id.btnNo).performClick();
            assertTrue(main.isFinishing());
        } finally {
            serverUp();
        }
    }

    @Test
    public void newerServerVersionShowsTheVersionDialogOnPushAndResume() {
        loggedIn();
        Activity about = launch(AboutUsActivity.class);
        connected();
        // Publishing a higher version pushes it to the connected client, which stores it and shows
        // the dialog.
        server.publishVersion("9.9");
        try {
            await("version dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && ShadowAlertDialog.getLatestAlertDialog().isShowing());
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(app().getString(R.string.update_old_version), shadowOf(dialog).getMessage().toString());
            assertEquals("9.9", client().getCurrentVersion());
            press(dialog, DialogInterface.BUTTON_POSITIVE);
            // The positive button opens the address held in the market_link string.
            assertEquals(app().getString(R.string.market_link), shadowOf(about).getNextStartedActivity().getDataString());

            // A screen created after the push shows a new dialog of its own for the stored
            // version; its negative button finishes that screen.
            Activity version = launch(AppVersionActivity.class);
            AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(again != dialog && again.isShowing());
            press(again, DialogInterface.BUTTON_NEGATIVE);
            assertTrue(version.isFinishing());
        } finally {
            // Restores the published version so later tests get no update prompt.
            server.publishVersion("1.0");
        }
    }

    @Test
    public void unansweredRequestTimesOutAfterAMinuteUnlessTheSocketCloses() throws Exception {
        serverDown();
        try {
            offline();
            Activity login = launch(LoginActivity.class);
            // Waits until the first attempt has failed and its socket thread has ended, so later
            // steps start from a closed socket.
            await("first try failed", () -> BaseWebSocketService.getState() == BaseWebSocketService.State.DISCONNECTED
                    && socketsDone());
            type(login, R.id.email, "seller@example.com");
            type(login, R.id.password, "secret");

            click(login, R.id.email_sign_in_button);
            // A reconnect broadcast makes another attempt, which closes again while the server is
            // down.
            BroadCastHelper.reconnectBroadCast(app(), true);
            idleFor(0);
            await("closed again", () -> BaseWebSocketService.getState() == BaseWebSocketService.State.DISCONNECTED
                    && socketsDone());
            // The request sent before that close shows no timeout even 61 seconds later.
            idleFor(61);
            assertEquals("", text(login, R.id.login_result));

            // A second request with no close after it: nothing at 59 seconds, the timeout text by
            // 61, which brackets a one-minute limit.
            click(login, R.id.email_sign_in_button);
            idleFor(59);
            assertEquals("", text(login, R.id.login_result));
            idleFor(2);
            assertEquals("TIMEOUT ERROR !!!", text(login, R.id.login_result));
        } finally {
            serverUp();
        }
    }
}
