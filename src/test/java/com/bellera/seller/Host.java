package com.bellera.seller;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bellera.client.Client;
import com.bellera.websocket.service.BaseWebSocketService;
import com.bellera.websocket.service.WebSocketService;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import server.StandInServer;

/**
 * Plays Android's part for the tests: it starts the activities and services that the app asks
 * for, in Android's order (the new screen resumes before the finished one is destroyed), against
 * the stand-in server from stubs/, and records what the screens hand the service to send.
 */
public abstract class Host {
    public static final String UID = "7d1f3c52-9a4e-4b8e-8f0a-2c6d5e1b9a73";
    public static final String QR = "MEMBER-0001-3f9a1c7e-52b4-4d0e-a8c6-91e2b7d4f005";
    public static final String PHONE = "+79161234567";

    protected static StandInServer server;
    private static ServiceController<WebSocketService> service;
    private final Map<Activity, ActivityController<? extends Activity>> screens = new LinkedHashMap<>();
    private final Set<Activity> started = new HashSet<>();
    protected final List<String> sent = new ArrayList<>();

    @Before
    public void hostUp() throws Exception {
        serverUp();
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent.getStringExtra("EXTRA"));
            }
        }, new IntentFilter("SEND_BROADCAST_ACTION"));
    }

    @After
    public void hostDown() throws Exception {
        for (ActivityController<? extends Activity> screen : new ArrayList<>(screens.values())) {
            destroy(screen);
        }
        if (service != null) {
            service.destroy();
            service = null;
        }
        // Callbacks of a closing socket set the service's static state, so they must end first.
        await("socket closed", () -> !BaseWebSocketService.isConnected()
                && BaseWebSocketService.getState() != BaseWebSocketService.State.CONNECTING
                && BaseWebSocketService.getState() != BaseWebSocketService.State.CONNECTED
                && socketsDone());
        MainActivity.isDoNotDestroyService = false;
        LoginActivity.isDoNotDestroyService = false;
        ReturnActivity.isDoNotDestroyService = false;
        // The support library keeps one LocalBroadcastManager for the process; each test has a new
        // application.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static void serverUp() throws Exception {
        if (server == null) {
            server = StandInServer.launch(new File("stubs/server-data.json"));
        }
    }

    static void serverDown() throws Exception {
        server.shutdown();
        server = null;
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static Client client() {
        return MyApp.getInstance().getClient();
    }

    /** A seller who logged in before. */
    static void loggedIn() {
        client().setClientUid(UID);
        client().setCurrISO("USD");
    }

    /** Starts a screen as Android would, then the services it asked for. */
    <T extends Activity> T launch(Class<T> screen) {
        return launch(screen, new Intent(app(), screen));
    }

    @SuppressWarnings("unchecked")
    <T extends Activity> T launch(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).create();
        screens.put(controller.get(), controller);
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
            started.add(controller.get());
        }
        services();
        return controller.get();
    }

    /** Starts the app from its launcher, as the user does, and waits until the splash hands on. */
    Activity launcher() {
        Activity splash = launch(SplashActivity.class);
        await("first connection attempt", splash::isFinishing);
        return splash;
    }

    /** Opens the screen the app asked for, then destroys the screens that finished. */
    Activity next() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no screen was started", intent);
        Activity activity;
        try {
            activity = launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // Android destroys the finished screens once the new one has resumed.
        if (!activity.isFinishing()) {
            reap();
        }
        return activity;
    }

    void reap() {
        for (ActivityController<? extends Activity> screen : new ArrayList<>(screens.values())) {
            if (screen.get().isFinishing()) {
                destroy(screen);
            }
        }
    }

    private void destroy(ActivityController<? extends Activity> screen) {
        screens.remove(screen.get());
        if (started.remove(screen.get())) {
            screen.pause().stop();
        }
        screen.destroy();
        services();
    }

    /** Creates the services that were started and destroys the ones that were stopped. */
    static void services() {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        Intent started;
        while ((started = application.getNextStartedService()) != null) {
            String name = started.getComponent().getClassName();
            if (name.equals(WebSocketService.class.getName())) {
                if (service == null) {
                    service = Robolectric.buildService(WebSocketService.class, started).create().startCommand(0, 1);
                }
            } else {
                try {
                    Robolectric.buildService(Class.forName(name).asSubclass(Service.class), started).create().startCommand(0, 1);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        }
        Intent stopped;
        while ((stopped = application.getNextStoppedService()) != null) {
            if (service != null && stopped.getComponent().getClassName().equals(WebSocketService.class.getName())) {
                service.destroy();
                service = null;
            }
        }
    }

    static boolean serviceRunning() {
        return service != null;
    }

    /** Saves a check for the scanned member and returns the screen that waits for the member. */
    Activity savedCheck(String amount) {
        loggedIn();
        client().setCurrentQrCode(QR);
        Activity enter = launch(EnterAmountActivity.class);
        connected();
        type(enter, R.id.sumTotal, amount);
        click(enter, R.id.btnYes);
        assertTrue(sent.get(sent.size() - 1).contains("\"M\":501"));
        assertTrue(sent.get(sent.size() - 1).contains("\"CDT\":\"" + QR + "|" + amount + "\""));
        assertFalse(enter.findViewById(R.id.btnYes).isEnabled());
        await("save reply", enter::isFinishing);
        return next();
    }

    /** True once no socket thread is left to call back into the service. */
    static boolean socketsDone() {
        return Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("WebSocketConnectReadThread"));
    }

    static void connected() {
        await("connected", BaseWebSocketService::isConnected);
    }

    /** Runs the main looper until the condition holds, as replies come in on other threads. */
    static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting: " + what + " (connection " + BaseWebSocketService.getState() + ", isConnected " + BaseWebSocketService.isConnected() + ")");
    }

    static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull("no view " + id, view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the screen's menu with its action-bar button and taps the row. */
    static void menu(Activity activity, int row) {
        ((BaseActivity) activity).mActionBar.getCustomView().findViewById(R.id.absBtnMainMenu).performClick();
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        list.performItemClick(null, row, row);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
