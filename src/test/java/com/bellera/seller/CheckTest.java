/*
 * Drives the check flow end to end through Host: a check is saved from EnterAmountActivity, then
 * SuccessAmountActivity reacts to the member's answer pushed by server.confirm, to an amount
 * change and to a cancel. Each test reads outgoing messages from sent, stored values from the
 * app's Client, and the server's own records through check(id), so the assertions cover both ends
 * of the socket. Steps that depend on a reply go through await, which idles the main looper until
 * the condition holds.
 */
package com.bellera.seller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import server.StandInServer;

/** Saving a check, then the member's answer, a change and a cancel. */
@RunWith(RobolectricTestRunner.class)
public class CheckTest extends Host {

    /**
     * True only for VISIBLE, so INVISIBLE and GONE both count as hidden; a missing view id throws
     * instead of returning false.
     */
    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Linear search over server.checks(); an unknown id fails the test with an AssertionError
     * instead of returning null, so callers can read fields directly.
     */
    private StandInServer.Check check(int id) {
        for (StandInServer.Check check : server.checks()) {
            if (check.id == id) {
                return check;
            }
        }
        throw new AssertionError("no check " + id);
    }

    @Test
    public void okReplyStoresCheckAndOpensTheWaitingScreen() {
        // savedCheck has already checked the outgoing message, waited for EnterAmountActivity to
        // finish and opened the screen it started.
        Activity success = savedCheck("12.5");
        assertTrue(success instanceof SuccessAmountActivity);
        assertEquals(12.5f, client().getCurrentAmount(), 0f);
        // The scan id the client stored must name a server record whose sum is the typed amount,
        // tying local state to what the server saved.
        assertEquals(12.5f, check(client().getCurrentScanId()).sum, 0f);
        assertTrue(shown(success, R.id.LayoutWait));
        // The total is the typed text followed by the currency loggedIn sets, so "12.5" reads
        // "12.5 USD".
        assertEquals("12.5 USD", text(success, R.id.sumTotal));
    }

    @Test
    public void theAmountSentIsStoredThoughTheFieldChangesBeforeTheReply() {
        loggedIn();
        client().setCurrentQrCode(QR);
        Activity enter = launch(EnterAmountActivity.class);
        connected();
        type(enter, R.id.sumTotal, "12.5");
        click(enter, R.id.btnYes);
        // The field changes after the click but before the reply; if the screen read the field
        // again on the reply, the stored amount would be 99 instead of 12.5.
        type(enter, R.id.sumTotal, "99");
        await("save reply", enter::isFinishing);
        assertEquals(12.5f, client().getCurrentAmount(), 0f);
    }

    @Test
    public void blankAmountToastsAndErrorReplyReturnsToMain() {
        loggedIn();
        Activity enter = launch(EnterAmountActivity.class,
                new Intent(app(), EnterAmountActivity.class).putExtra(EnterAmountActivity.MEMBER_PHONE, "+10000000000"));
        connected();
        click(enter, R.id.btnYes);
        assertEquals(app().getString(R.string.enter_total), toast());
        // A lone dot is refused like an empty field, so the check is on the number and not only on
        // empty text.
        type(enter, R.id.sumTotal, ".");
        click(enter, R.id.btnYes);
        assertEquals(app().getString(R.string.enter_total), toast());
        // Neither refused attempt may reach the service, since sent only fills when a screen
        // broadcasts a message to send.
        assertTrue(sent.isEmpty());

        type(enter, R.id.sumTotal, "20");
        click(enter, R.id.btnYes);
        assertTrue(sent.get(0).contains("\"M\":507"));
        assertTrue(sent.get(0).contains("+10000000000|20"));
        // The error reply's message is shown in an AlertDialog; its negative button leads back to
        // MainActivity.
        await("error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Unknown member", shadowOf(dialog).getMessage().toString());
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(next() instanceof MainActivity);
    }

    @Test
    public void memberRejectsThenSellerChangesAmountAndMemberConfirms() {
        Activity success = savedCheck("12.5");
        int id = client().getCurrentScanId();
        // Pushes a rejection for this check; the assertion requires the server to accept the call.
        assertTrue(server.confirm(id, false));
        await("rejection", () -> shown(success, R.id.LayoutNoSuccess));
        assertEquals(app().getString(R.string.success_lable_checkerror), text(success, R.id.totalLabelTop));

        // After a rejection, btnYes opens the edit layout instead of closing the screen.
        click(success, R.id.btnYes);
        assertTrue(shown(success, R.id.LayoutUpdate));
        assertTrue(shown(success, R.id.sumTotalEdit));
        // Submitting the unchanged amount gets its own toast, separate from the one for blank or
        // invalid text checked next.
        click(success, R.id.btnCheckUpdate);
        assertEquals(app().getString(R.string.not_changed_amount), toast());
        type(success, R.id.sumTotalEdit, "");
        click(success, R.id.btnCheckUpdate);
        assertEquals(app().getString(R.string.total_text_bottom), toast());
        type(success, R.id.sumTotalEdit, ".");
        click(success, R.id.btnCheckUpdate);
        assertEquals(app().getString(R.string.total_text_bottom), toast());
        type(success, R.id.sumTotalEdit, "15");
        click(success, R.id.btnCheckUpdate);
        assertTrue(sent.get(sent.size() - 1).contains("\"M\":503"));
        assertTrue(shown(success, R.id.LayoutWait));
        assertEquals("15 USD", text(success, R.id.sumTotal));
        // Both conditions are polled on the server side: the new sum must be stored and the
        // earlier answer cleared to null, so the confirm that follows applies to the changed
        // amount.
        await("amount changed on the server", () -> check(id).sum == 15f && check(id).confirmed == null);

        assertTrue(server.confirm(id, true));
        await("confirmation", () -> shown(success, R.id.LayoutSuccess));
        assertEquals(app().getString(R.string.success_lable_checkok), text(success, R.id.totalLabelTop));
        click(success, R.id.btnCheckOK);
        assertTrue(next() instanceof MainActivity);
    }

    @Test
    public void cancelOpenCheckReturnsToMainAndCancelAgainFails() {
        Activity success = savedCheck("30");
        int id = client().getCurrentScanId();
        // The screen finishes only after the cancel reply, then toasts and opens MainActivity.
        click(success, R.id.btnCancel);
        assertTrue(sent.get(sent.size() - 1).contains("\"M\":505"));
        await("cancel reply", success::isFinishing);
        assertEquals(app().getString(R.string.payment_canceled), toast());
        assertTrue(check(id).canceled);
        assertTrue(next() instanceof MainActivity);

        // Relaunches the waiting screen for the same, now canceled check; btnNo gets an error
        // reply and its toast, and the screen stays open.
        Activity again = launch(SuccessAmountActivity.class);
        click(again, R.id.btnNo);
        await("cancel reply", () -> app().getString(R.string.payment_canceled_error).equals(toast()));
        assertFalse(again.isFinishing());
    }
}
