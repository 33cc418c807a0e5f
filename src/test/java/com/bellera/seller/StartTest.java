package com.bellera.seller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.bellera.websocket.service.BaseWebSocketService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 1, and the app's start under Robolectric: it prints the screens it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends Host {

    @Test
    public void launcherOpensMainThenLoginAndConnects() {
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
        System.out.println("Connected to the server: " + login.getLocalClassName() + " is waiting for a login");
    }
}
