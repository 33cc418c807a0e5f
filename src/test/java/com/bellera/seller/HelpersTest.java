/*
 * Checks small components on a plain Robolectric activity, without Host or a server: ShareDialog's
 * buttons and back key, the Utils helpers for network, screen, version, country, phone number,
 * camera, media path and photo scaling, GsonHelper's parsing and date format, and Client's UID
 * length rule. Each step sets the Robolectric shadow state a helper reads (connectivity,
 * telephony, package manager, content resolver) just before calling it.
 */
package com.bellera.seller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.KeyEvent;

import com.bellera.dialog.ShareDialog;
import com.bellera.utils.Utils;
import com.bellera.websocket.gson.GsonHelper;
import com.bellera.websocket.request.models.HandUidRequestModel;
import com.bellera.websocket.response.BaseResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Date;

/** The share prompt and Utils, then GsonHelper and Client's rules. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    /**
     * JUnit builds a new test instance for each test, so each test gets its own activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void sharePromptShowsCountAndCallsBack() {
        // Index 0 counts share calls and index 1 back calls; an array lets the anonymous listener
        // change the counts.
        final int[] calls = new int[2];
        ShareDialog.OnActionListener listener = new ShareDialog.OnActionListener() {
            @Override
            public void share() {
                calls[0]++;
            }

            @Override
            public void back() {
                calls[1]++;
            }
        };
        ShareDialog ok = new ShareDialog(activity, listener, 3);
        ok.show();
        // The title is should_shared formatted with the count given to the constructor.
        assertEquals(activity.getString(R.string.should_shared, 3), Host.text(ok.getWindow().getDecorView(), R.id.txtTitleCount));
        ok.findViewById(R.id.btnOk).performClick();
        assertEquals(1, calls[0]);
        // btnOk calls share and closes the dialog.
        assertFalse(ok.isShowing());

        ShareDialog cancel = new ShareDialog(activity, listener, 3);
        cancel.show();
        cancel.findViewById(R.id.btnNo).performClick();
        assertEquals(1, calls[1]);
        assertFalse(cancel.isShowing());

        ShareDialog back = new ShareDialog(activity, listener, 3);
        back.show();
        // The back key calls back and is reported as handled, but unlike btnNo it leaves the
        // dialog showing.
        assertTrue(back.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(2, calls[1]);
        assertEquals(1, calls[0]);
        assertTrue(back.isShowing());
    }

    @Test
    public void utilsHelperCalls() throws Exception {
        // Robolectric starts with an active network; clearing it turns the result false.
        assertTrue(Utils.isInetConnected(activity));
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(Utils.isInetConnected(activity));

        assertTrue(Utils.isMDPI(activity));
        // True when the second version is empty or not newer than the first; parts compare as
        // numbers, since 1.10 counts as newer than 1.9, the opposite of a text comparison.
        assertTrue(Utils.isAvailableVersion("1.0", ""));
        assertTrue(Utils.isAvailableVersion("1.0", "1.0"));
        assertFalse(Utils.isAvailableVersion("1.0", "1.1"));
        assertTrue(Utils.isAvailableVersion("1.10", "1.9"));

        // With no SIM country the default index is 233; after setting gb, the index returned
        // points at GB in country_iso.
        assertEquals(233, Utils.getDefaultCountry(activity));
        TelephonyManager telephony = activity.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setSimCountryIso("gb");
        assertEquals("GB", activity.getResources().getStringArray(R.array.country_iso)[Utils.getDefaultCountry(activity)]);
        // The country_iso index is found from the number's prefix, with or without a plus; "+44"
        // gives -1.
        assertEquals(233, Utils.getIndexCode("+12025550123"));
        assertEquals(191, Utils.getIndexCode("79161234567"));
        assertEquals(-1, Utils.getIndexCode("+44"));

        // No line number gives null; a number without a plus comes back with one added.
        assertNull(Utils.getMyPhoneNumber(activity));
        shadowOf(telephony).setLine1Number("79161234567");
        assertEquals("+79161234567", Utils.getMyPhoneNumber(activity));

        // True only once an activity resolves the image capture intent.
        assertFalse(Utils.isCameraAvailable(activity));
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent("android.media.action.IMAGE_CAPTURE"), camera);
        assertTrue(Utils.isCameraAvailable(activity));

        Uri uri = Uri.parse("content://photos/1");
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Collections.singletonList(MediaStore.Images.Media.DATA));
        cursor.setResults(new Object[][] {{"/sdcard/photo.jpg"}});
        shadowOf(activity.getContentResolver()).setCursor(uri, cursor);
        // The path is read from the DATA column of the cursor the content resolver returns for the
        // uri.
        assertEquals("/sdcard/photo.jpg", Utils.getPath(activity, uri));

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 1200;
        options.outHeight = 2400;
        // A 1200x2400 source with a 600x600 target gives a factor of 4; a 400x500 source, smaller
        // than the target, keeps 1.
        assertEquals(4, Utils.calculateInSampleSize(options, 600, 600));
        options.outHeight = 500;
        options.outWidth = 400;
        assertEquals(1, Utils.calculateInSampleSize(options, 600, 600));

        File photo = new File(activity.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // Writes a real 1200x900 PNG for loadPhotoFromSD to read and scale.
            Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        final boolean[] failed = new boolean[1];
        Runnable onError = () -> failed[0] = true;
        // The result is Base64 text of a JPEG; decoding it shows the photo scaled to 600x450,
        // keeping its 4:3 ratio.
        byte[] jpeg = Base64.decode(Utils.loadPhotoFromSD(activity, photo.getPath(), onError), Base64.DEFAULT);
        Bitmap scaled = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(600, scaled.getWidth());
        assertEquals(450, scaled.getHeight());
        // A good file must not call onError.
        assertFalse(failed[0]);
        // A missing file and a blank path both give null; the flag is checked only after both, so
        // it shows that at least one of them called onError.
        assertNull(Utils.loadPhotoFromSD(activity, new File(activity.getCacheDir(), "none.png").getPath(), onError));
        assertNull(Utils.loadPhotoFromSD(activity, " ", onError));
        assertTrue(failed[0]);
    }

    @Test
    public void gsonHelperGivesNullForBadTextAndKeepsOneDateFormat() throws Exception {
        // fromJson returns null instead of throwing for null input, cut-off JSON, an array, and a
        // field whose shape does not match the model.
        assertNull(GsonHelper.fromJson(null, BaseResponse.class));
        assertNull(GsonHelper.fromJson("{\"M\":", BaseResponse.class));
        assertNull(GsonHelper.fromJson("[1,2]", BaseResponse.class));
        assertNull(GsonHelper.fromJson("{\"C\":{\"UID\":[]}}", BaseResponse.HandShakeResponse.class));

        HandUidRequestModel model = new HandUidRequestModel();
        // Parsing with GsonHelper.DATE_FORMAT itself keeps the expected text in step with the
        // format GsonHelper writes.
        model.CurrentTime = new java.text.SimpleDateFormat(GsonHelper.DATE_FORMAT).parse("2026-12-17T08:30:15");
        String json = GsonHelper.toJson(model);
        // CurrentTime is written under CTM in that pattern, and reading it back gives an equal
        // Date.
        assertTrue(json, json.contains("\"CTM\":\"2026-12-17T08:30:15\""));
        assertEquals(model.CurrentTime, GsonHelper.fromJson(json, HandUidRequestModel.class).CurrentTime);
        // Date fields of other models, such as DT, parse to java.util.Date with the same format.
        assertEquals(Date.class, GsonHelper.fromJson("{\"DT\":\"2026-01-02T03:04:05\"}",
                com.bellera.websocket.response.models.ScanListModel.class).DateTransaction.getClass());
    }

    @Test
    public void clientUidCountsOnlyAboveThirtyCharacters() {
        com.bellera.client.Client client = new com.bellera.client.Client(RuntimeEnvironment.getApplication());
        assertFalse(client.isExistClientUid());
        // Exactly 30 characters does not count, 31 does, and clearClient removes the UID again.
        client.setClientUid("123456789012345678901234567890");
        assertFalse(client.isExistClientUid());
        client.setClientUid("1234567890123456789012345678901");
        assertTrue(client.isExistClientUid());
        client.clearClient();
        assertFalse(client.isExistClientUid());
    }
}
