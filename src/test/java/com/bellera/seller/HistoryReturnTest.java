/*
 * Covers the scan history list and the return form, both reached by a logged-in, connected seller
 * through Host. The history test saves and confirms a check, opens ScanListActivity from the
 * action-bar menu and looks for the row with its sum. The return tests walk ReturnActivity's field
 * checks in order, pick a date in DateTimeDialog, and compare what server.returns recorded or the
 * error toast.
 */
package com.bellera.seller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;

import com.bellera.dialog.DateTimeDialog;
import com.bellera.websocket.request.models.ReturnRequestModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.Date;

/** The scan history and a return. */
@RunWith(RobolectricTestRunner.class)
public class HistoryReturnTest extends Host {

    @Test
    public void historyShowsTheSellersChecks() {
        Activity success = savedCheck("42");
        // The check is confirmed before the history opens, so its row should be marked verified.
        assertTrue(server.confirm(client().getCurrentScanId(), true));

        // Menu row 1 opens the history, which sends a request whose code the next assertion
        // checks.
        menu(success, 1);
        Activity history = next();
        assertTrue(history instanceof ScanListActivity);
        assertTrue(sent.get(sent.size() - 1).contains("\"M\":504"));
        ListView list = (ListView) history.findViewById(R.id.lvAddresses);
        // Rows arrive only after the server replies, so the count is polled.
        await("history rows", () -> list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Sums are shown as floats, so 42 appears as 42.0; other checks may be on the server
            // too, hence the search by sum.
            if (text(row, R.id.tvSumm).equals("42.0")) {
                assertEquals("USD", text(row, R.id.tvCurr));
                assertFalse(text(row, R.id.tvDate).isEmpty());
                assertEquals(View.VISIBLE, row.findViewById(R.id.tvVerified).getVisibility());
                return;
            }
        }
        throw new AssertionError("the check is not in the history");
    }

    /**
     * Opens MainActivity once connected and follows its return button to the screen it starts.
     */
    private Activity returnScreen() {
        Activity main = launch(MainActivity.class);
        connected();
        click(main, R.id.btnReturn);
        return next();
    }

    /**
     * Fails unless the latest dialog is a DateTimeDialog that is still showing.
     */
    private static Dialog dateDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof DateTimeDialog && dialog.isShowing());
        return dialog;
    }

    @Test
    public void returnChecksItsFieldsThenIsRecorded() {
        loggedIn();
        Activity screen = returnScreen();
        assertTrue(screen instanceof ReturnActivity);
        // The count taken first locates this test's entry in server.returns, which keeps entries
        // from earlier tests.
        int returns = server.returns.size();
        click(screen, R.id.btnReturn);
        assertEquals(app().getString(R.string.error_total_of_purchase), toast());
        type(screen, R.id.sumTotalPurchase, "abc");
        click(screen, R.id.btnReturn);
        assertEquals(app().getString(R.string.error_total_of_purchase), toast());
        type(screen, R.id.sumTotalPurchase, "50");
        click(screen, R.id.btnReturn);
        assertEquals(app().getString(R.string.error_total_of_return), toast());
        type(screen, R.id.sumTotalReturn, "60");
        click(screen, R.id.btnReturn);
        // A return larger than the purchase is refused and the return field is emptied.
        assertEquals(app().getString(R.string.invalid_return_total), toast());
        assertEquals("", text(screen, R.id.sumTotalReturn));
        type(screen, R.id.sumTotalReturn, "50");
        click(screen, R.id.btnReturn);
        // With both totals valid, the missing date is the last check; no request may have gone out
        // for any refusal.
        assertEquals(app().getString(R.string.error_date_of_return), toast());
        assertTrue(sent.stream().noneMatch(m -> m.contains("\"M\":508")));

        // A date after now snaps back to today.
        Dialog dialog = dateDialog();
        Calendar later = Calendar.getInstance();
        later.add(Calendar.YEAR, 1);
        ((DatePicker) dialog.findViewById(R.id.dpDate)).updateDate(later.get(Calendar.YEAR), later.get(Calendar.MONTH), 1);
        dialog.findViewById(R.id.btnOk).performClick();
        // The picked date is written into etDateFrom.
        assertFalse(text(screen, R.id.etDateFrom).isEmpty());

        click(screen, R.id.btnReturn);
        assertTrue(sent.get(sent.size() - 1).contains("\"M\":508"));
        await("return reply", screen::isFinishing);
        assertEquals(app().getString(R.string.return_success), toast());
        assertTrue(next() instanceof MainActivity);
        ReturnRequestModel recorded = server.returns.get(returns);
        assertEquals(50f, recorded.TotalReturn, 0f);
        // The recorded purchase date is not after now, showing the future date was replaced.
        assertFalse(recorded.DatePurchase.after(new Date()));
    }

    @Test
    public void returnErrorReplyToastsItsMessage() {
        client().setClientUid("00000000-0000-0000-0000-000000000000");
        Activity screen = returnScreen();
        type(screen, R.id.sumTotalPurchase, "10");
        type(screen, R.id.sumTotalReturn, "5");
        // Tapping the date field opens the dialog; OK keeps its preset date.
        click(screen, R.id.etDateFrom);
        dateDialog().findViewById(R.id.btnOk).performClick();
        click(screen, R.id.btnReturn);
        // The error reply's message is toasted as sent, and the form stays open.
        await("error reply", () -> "Unknown seller".equals(toast()));
        assertFalse(screen.isFinishing());
    }
}
