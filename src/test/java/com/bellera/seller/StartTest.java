/*
 * Opens the app from the launcher with a fixed ANDROID_ID. It checks that the app passes through
 * MainActivity to LoginActivity, destroys main and starts the service, and that after connected()
 * the socket state is CONNECTED. The last assertion ties the connection URL to that id:
 * Values.getURL(app, 0) must equal the first entry of Values.URLS followed by the ANDROID_ID set
 * at the top.
 */
package com.bellera.seller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.provider.Settings;

import com.bellera.websocket.Values;
import com.bellera.websocket.service.BaseWebSocketService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric: it prints the screens it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends Host {

    @Test
    public void launcherOpensMainThenLoginAndConnects() {
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c1e7b2d4a60");
        Activity splash = launcher();
        Activity main = next();
        Activity login = next();
        System.out.println("Screens: " + splash.getLocalClassName() + " -> " + main.getLocalClassName()
                + " -> " + login.getLocalClassName());
        assertTrue(main instanceof MainActivity);
        assertTrue(login instanceof LoginActivity);
        assertTrue(main.isDestroyed());
        assertTrue(serviceRunning());
        connected();
        assertEquals(BaseWebSocketService.State.CONNECTED, BaseWebSocketService.getState());
        // The platform hides the Wi-Fi MAC address, so the device's own id names the connection.
        assertEquals(Values.URLS[0] + "5f3a9c1e7b2d4a60", Values.getURL(app(), 0));
        System.out.println("Connected to the server: " + login.getLocalClassName() + " is waiting for a login");
    }
}
