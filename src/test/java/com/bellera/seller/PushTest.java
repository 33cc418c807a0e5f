/*
 * Checks push registration and incoming push messages under Robolectric. The first two tests seed
 * the stored push id and registered version, open a screen, and count with pushIdsSent how often a
 * message carrying "M":506 went out over simulated time. The second stops the server around its
 * body and restarts it in finally. The third sends receive broadcasts and inspects the single
 * notification they leave.
 */
package com.bellera.seller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Push registration and push messages. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends Host {

    private long pushIdsSent() {
        return sent.stream().filter(m -> m.contains("\"M\":506")).count();
    }

    @Test
    public void registersForThisVersionAndSendsThePushIdUntilConfirmed() {
        loggedIn();
        client().setGcmRegId("old-id");
        client().setRegisteredVersionCode(0);
        Activity about = launch(AboutUsActivity.class);
        connected();
        about.onBackPressed();
        next();
        // With a stored version of 0, the test expects a fresh id to replace old-id, version 1 to
        // be stored and the server to hold that new id after a single send.
        await("push id confirmed", () -> !client().isNeedSendPush());
        assertNotEquals("old-id", client().getGcmRegId());
        assertEquals(1, client().getRegisteredVersionCode());
        assertEquals(client().getGcmRegId(), server.pushIds.get(UID));
        assertEquals(1, pushIdsSent());
        // Once the id is confirmed, 61 more seconds bring no second send.
        idleFor(61);
        assertEquals(1, pushIdsSent());
    }

    @Test
    public void unconfirmedPushIdIsSentAgainEveryMinute() throws Exception {
        // With the server down the id is never confirmed; serverUp in finally brings it back for
        // the tests that follow.
        serverDown();
        try {
            loggedIn();
            client().setGcmRegId("stored-id");
            client().setRegisteredVersionCode(1);
            launch(MainActivity.class);
            assertEquals(1, pushIdsSent());
            // The resend falls on the 60th second: one send after 59 seconds, two after 60, and
            // the stored id is kept.
            idleFor(59);
            assertEquals(1, pushIdsSent());
            idleFor(1);
            assertEquals(2, pushIdsSent());
            assertEquals("stored-id", client().getGcmRegId());
        } finally {
            serverUp();
        }
    }

    private Intent push(String type) {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.bellera.seller")
                .putExtra("text", "New offer").putExtra("dscr", "Ten percent off");
        return type == null ? push : push.putExtra("type", type);
    }

    @Test
    public void pushMessageWithTypePostsNotificationThatOpensSplash() {
        NotificationManager manager = app().getSystemService(NotificationManager.class);
        // Three broadcasts go out, with types 0, none and 2; the extra second of idling after the
        // first notification shows the total stays at one.
        for (String type : new String[] {"0", null, "2"}) {
            app().sendOrderedBroadcast(push(type), null);
            idleFor(0);
            services();
        }
        await("notification", () -> shadowOf(manager).getAllNotifications().size() > 0);
        idleFor(1);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("New offer", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Ten percent off", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The saved intent behind the content intent must name SplashActivity and carry the
        // launcher category.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), opens.getComponent().getClassName());
        assertTrue(opens.hasCategory(Intent.CATEGORY_LAUNCHER));
    }
}
