/*
 * Checks the main screen under Robolectric: the handshake filling company name and logo, the error
 * dialog for a rejected uid, phone entry split into country code and number, and the QR scan path.
 * Each test sets the client state first, then opens MainActivity from the launcher through main()
 * or with launch(). The phone and scan paths both end on EnterAmountActivity, carrying the joined
 * number or the scanned code.
 */
package com.bellera.seller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.widget.ImageView;
import android.widget.ListView;

import com.dm.zbar.android.scanner.ZBarScannerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/** The handshake, a member by phone and a member by QR scan. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends Host {

    /** Main, opened from the launcher as the user does. */
    private Activity main() {
        launcher();
        return next();
    }

    @Test
    public void handshakeFillsCompanyNameAndLogo() {
        loggedIn();
        Activity main = main();
        // Name and logo are awaited rather than read at once because they are filled only after
        // main has opened.
        await("handshake reply", () -> text(main, R.id.tvCompanyName).equals("Corner Shop"));
        await("logo", () -> ((ImageView) main.findViewById(R.id.imgLogo)).getDrawable() != null);
    }

    @Test
    public void handshakeErrorReplyShowsErrorResponse() {
        client().setClientUid("00000000-0000-0000-0000-000000000000");
        main();
        await("error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(app().getString(R.string.error_response, "Unknown seller"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void memberByPhoneOpensEnterAmountWithCodeAndNumber() {
        loggedIn();
        Activity main = launch(MainActivity.class);
        // The code field is filled before any typing; submitting without a number only toasts
        // need_member_phone.
        assertEquals("+1", text(main, R.id.editRefCode));
        click(main, R.id.btnSubmit);
        assertEquals(app().getString(R.string.need_member_phone), toast());

        // A number typed with its own prefix moves that prefix into the code field: +79161234567
        // leaves +7 and 9161234567.
        type(main, R.id.editRefNumber, "+79161234567");
        assertEquals("+7", text(main, R.id.editRefCode));
        assertEquals("9161234567", text(main, R.id.editRefNumber));

        click(main, R.id.btnRefCode);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // GB's position in the country_iso array is taken as its row in the dialog list; picking
        // it sets +44 and a flag image.
        int gb = Arrays.asList(main.getResources().getStringArray(R.array.country_iso)).indexOf("GB");
        ListView countries = dialog.getListView();
        countries.performItemClick(countries.getAdapter().getView(gb, null, countries), gb, 0);
        assertEquals("+44", text(main, R.id.editRefCode));
        assertNotNull(((ImageView) main.findViewById(R.id.imgRefFlag)).getDrawable());

        type(main, R.id.editRefNumber, "2071234567");
        click(main, R.id.btnSubmit);
        Activity enterAmount = next();
        assertTrue(enterAmount instanceof EnterAmountActivity);
        // The extra joins code and number: +44 and 2071234567 give +442071234567.
        assertEquals("+442071234567", enterAmount.getIntent().getStringExtra(EnterAmountActivity.MEMBER_PHONE));
    }

    @Test
    public void phoneCodeComesFromSimAndSplitsByPrefix() {
        loggedIn();
        // A SIM country of ru starts the code at +7, but a typed prefix still wins, so
        // +12025550123 gives +1 and 2025550123.
        shadowOf(app().getSystemService(TelephonyManager.class)).setSimCountryIso("ru");
        Activity main = launch(MainActivity.class);
        assertEquals("+7", text(main, R.id.editRefCode));
        type(main, R.id.editRefNumber, "+12025550123");
        assertEquals("+1", text(main, R.id.editRefCode));
        assertEquals("2025550123", text(main, R.id.editRefNumber));
        type(main, R.id.editRefNumber, "+447700900123");
        assertEquals("+44", text(main, R.id.editRefCode));
        assertEquals("7700900123", text(main, R.id.editRefNumber));
    }

    @Test
    public void scannedMemberCodeOpensEnterAmount() {
        loggedIn();
        Activity main = launch(MainActivity.class);
        click(main, R.id.btnCreateScan);
        // Until the camera feature is declared the tap only toasts camera_unavailable; once it is,
        // the same tap sends a message containing "M":9998 and opens the scanner with its
        // frameScaner layout.
        assertEquals(app().getString(R.string.camera_unavailable), toast());

        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        click(main, R.id.btnCreateScan);
        assertTrue(sent.get(sent.size() - 1).contains("\"M\":9998"));
        Activity scanner = next();
        assertTrue(scanner instanceof ZBarScannerActivity);
        assertNotNull(scanner.findViewById(R.id.frameScaner));

        // receiveResult delivers the scanner's result to main directly; SHORT-CODE is refused with
        // the no_charity toast, while QR is kept as the current code and opens
        // EnterAmountActivity.
        shadowOf(main).receiveResult(scanner.getIntent(), Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "SHORT-CODE"));
        assertEquals(app().getString(R.string.no_charity), toast());
        shadowOf(main).receiveResult(scanner.getIntent(), Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", QR));
        assertEquals(QR, client().getCurrentQrCode());
        assertTrue(next() instanceof EnterAmountActivity);
    }
}
