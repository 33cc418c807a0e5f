/*
 * Checks the version screen, the about screen and the popup menu under Robolectric. The first test
 * follows a language picked on the version screen into the client, the app configuration, an
 * outgoing message, a later screen's strings and a restart of the app. The last test walks between
 * screens by menu row index and ends by logging out and then stopping the service.
 */
package com.bellera.seller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Locale;

/** Version and language, about, and the menu on every screen. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends Host {

    @Test
    public void versionShownAndLanguageStoredSwitchedAndSent() {
        loggedIn();
        Activity version = launch(AppVersionActivity.class);
        assertEquals("1.0", text(version, R.id.versText));
        assertEquals("en", text(version, R.id.editLanguageCode));

        click(version, R.id.btnLanguageCode);
        ListView languages = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // The language dialog offers two rows; picking row 1 switches the field, the client and
        // the configuration to ru.
        assertEquals(2, languages.getAdapter().getCount());
        languages.performItemClick(languages.getAdapter().getView(1, null, languages), 1, 0);
        assertEquals("ru", text(version, R.id.editLanguageCode));
        assertEquals("ru", client().getLanguage());
        assertEquals("ru", app().getResources().getConfiguration().locale.getLanguage());

        client().setCurrentQrCode(QR);
        Activity enter = launch(EnterAmountActivity.class);
        type(enter, R.id.sumTotal, "5");
        click(enter, R.id.btnYes);
        // The chosen language travels with the next request as "LOC":"ru", and later screens show
        // Russian strings.
        assertTrue(sent.get(sent.size() - 1).contains("\"LOC\":\"ru\""));
        assertEquals("Нет", text(enter, R.id.btnNo));

        // A restart applies the stored language again.
        MyApp.getInstance().changeLocale(Locale.ENGLISH);
        // onCreate runs again after the locale was reset to English, and the string still comes
        // back in Russian, so the stored language decides, not the current locale.
        MyApp.getInstance().onCreate();
        assertEquals("Нет", app().getString(R.string.no));
    }

    @Test
    public void aboutOpensFromTheMenu() {
        loggedIn();
        Activity main = launch(MainActivity.class);
        menu(main, 2);
        Activity about = next();
        assertTrue(about instanceof AboutUsActivity);
        assertFalse(about.isFinishing());
        assertTrue(about.findViewById(R.id.root_layout).isShown());
    }

    @Test
    public void menuRowsRunTheirCasesOnEveryScreen() {
        loggedIn();
        Activity enter = launch(EnterAmountActivity.class);
        ((BaseActivity) enter).mActionBar.getCustomView().findViewById(R.id.absBtnMainMenu).performClick();
        // The menu is the latest popup window, and its content view is read as a ListView of row
        // titles.
        ListView rows = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        String[] titles = {"Home", "History", "Version", "About", "Log out", "Exit"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], rows.getAdapter().getItem(i).toString());
        }

        // Each step: the row tapped on the current screen and the screen it opens.
        Object[][] walk = {{0, MainActivity.class}, {1, AppVersionActivity.class}, {1, ScanListActivity.class},
                {2, AboutUsActivity.class}, {2, AppVersionActivity.class}};
        Activity screen = enter;
        // Indexes are positions in the current screen's menu, and one index can open different
        // screens: row 1 is History on EnterAmountActivity but opens AppVersionActivity from
        // MainActivity.
        for (Object[] step : walk) {
            menu(screen, (Integer) step[0]);
            screen = next();
            assertEquals(step[1], screen.getClass());
        }
        // The menu key opens the same menu.
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        menu(screen, 0);
        assertEquals(MainActivity.class, next().getClass());
        Activity success = launch(SuccessAmountActivity.class);
        // Row 3 opens About from SuccessAmountActivity, yet the same index on AboutUsActivity logs
        // out, emptying the uid and opening LoginActivity while the service keeps running.
        menu(success, 3);
        Activity about2 = next();
        assertTrue(about2 instanceof AboutUsActivity);
        assertTrue(serviceRunning());

        menu(about2, 3);
        assertEquals("", client().getClientUid());
        Activity login = next();
        assertTrue(login instanceof LoginActivity);
        assertTrue(serviceRunning());
        // Row 0 on the login screen leaves login destroyed and the service stopped once reap has
        // run.
        menu(login, 0);
        reap();
        assertTrue(login.isDestroyed());
        assertFalse(serviceRunning());
    }
}
