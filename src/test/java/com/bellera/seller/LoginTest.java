/*
 * Drives the login screen under Robolectric and checks the client state, toasts, dialogs and next
 * activity that each outcome leaves. loginScreen calls connected() before returning, so the first
 * two tests type into a connected screen. The third launches LoginActivity directly and feeds it
 * replies through BroadCastHelper instead.
 */
package com.bellera.seller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;

import com.bellera.websocket.BroadCastHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Login. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends Host {

    /**
     * The first next() is the screen in between and is dropped; the second is the login screen.
     */
    private Activity loginScreen() {
        launcher();
        next();
        Activity login = next();
        connected();
        return login;
    }

    @Test
    public void okReplyStoresUidAndCurrencyAndOpensMain() {
        Activity login = loginScreen();
        type(login, R.id.email, "seller@example.com");
        type(login, R.id.password, "secret");
        click(login, R.id.email_sign_in_button);
        // A successful reply finishes the login activity, so waiting on isFinishing makes the uid
        // and currency be read only after the reply was handled.
        await("login reply", login::isFinishing);
        assertEquals(UID, client().getClientUid());
        assertEquals("USD", client().getCurrISO());
        assertTrue(next() instanceof MainActivity);
    }

    @Test
    public void blankFieldsToastAndErrorReplyShowsItsMessage() {
        Activity login = loginScreen();
        click(login, R.id.email_sign_in_button);
        assertEquals(app().getString(R.string.empty_login), toast());
        type(login, R.id.email, "seller@example.com");
        click(login, R.id.email_sign_in_button);
        assertEquals(app().getString(R.string.empty_password), toast());
        // Both blank-field cases stop before anything is sent, as the empty sent list shows.
        assertTrue(sent.isEmpty());

        type(login, R.id.password, "wrong");
        click(login, R.id.email_sign_in_button);
        assertTrue(sent.get(0).contains("\"M\":500"));
        await("error reply", () -> !text(login, R.id.login_result).isEmpty());
        assertEquals("Wrong login or password", text(login, R.id.login_result));
        assertEquals("Wrong login or password", toast());
        assertEquals("", client().getClientUid());
        assertTrue(!login.isFinishing());
    }

    @Test
    public void unreadableReplyShowsServiceErrorOnlineAndConnectionErrorOffline() {
        launch(LoginActivity.class);
        // This one reply, whose C field is an array, gives the services error while a network is
        // active and the connection error once the active network info is set to null.
        String unreadable = "{\"M\":500,\"S\":0,\"C\":[1]}";
        BroadCastHelper.sendBroadCast(app(), "LOGIN_BROADCAST_ACTION", unreadable);
        idleFor(0);
        assertEquals(app().getString(R.string.msg_services_connection_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        BroadCastHelper.sendBroadCast(app(), "LOGIN_BROADCAST_ACTION", unreadable);
        idleFor(0);
        assertEquals(app().getString(R.string.msg_connection_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
