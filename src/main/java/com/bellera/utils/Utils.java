/*
 * Static device helpers: network and screen-density checks, numeric version comparison, a country
 * index from the SIM or a dialing code, the line's phone number and camera presence. Photos flow
 * through getPath, which turns a media Uri into a file path, then loadPhotoFromSD, which decodes
 * that file downsampled via calculateInSampleSize and hands the bitmap to bitmapToString for
 * Base64 JPEG text. No helper keeps state between calls.
 */
package com.bellera.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;

import com.bellera.seller.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class Utils {

	
    /**
     * A network that is still connecting counts as connected; a missing connectivity service or no
     * active network gives false.
     */
    public static boolean isInetConnected(Context con){
		boolean val = false;
	    ConnectivityManager connectivityManager = (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);
	    if (connectivityManager != null) {
			NetworkInfo nInfo = connectivityManager.getActiveNetworkInfo();
			if (nInfo != null && nInfo.isConnectedOrConnecting()) {
				val = true;

			}
		}

		return val;
	}
	/**
	 * True for both medium and low density, so low-density screens are treated like MDPI.
	 */
	public static boolean isMDPI(Context con){
		return (con.getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_MEDIUM || con.getResources().getDisplayMetrics().densityDpi== DisplayMetrics.DENSITY_LOW);
	}
	
	/**
	 * A blank neededVersion means no minimum and passes; otherwise version must be non-null, e.g.
	 * "2.0.1" against "2.0" compares 1 with the missing part's 0 and passes.
	 */
	public static boolean isAvailableVersion(String version, String neededVersion){
		return (StringUtils.isBlank(neededVersion) || compareVersions(version, neededVersion)>=0);
	}

	/**
	 * Compares dotted versions part by part as numbers, so "1.10" is above "1.9" and "1" equals "1.0".
	 */
	private static int compareVersions(String version, String otherVersion) {
		String[] parts = version.split("\\."), otherParts = otherVersion.split("\\.");
		for (int i = 0; i < Math.max(parts.length, otherParts.length); i++) {
			// Missing parts count as 0, and NumberUtils.toInt turns non-numeric parts into 0, so
			// "1.beta" equals "1".
			int diff = Integer.compare(i < parts.length ? NumberUtils.toInt(parts[i]) : 0, i < otherParts.length ? NumberUtils.toInt(otherParts[i]) : 0);
			if (diff != 0) {
				return diff;
			}
		}
		return 0;
	}
	public static int getDefaultCountry(Context context){
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String countryCode = tm.getSimCountryIso().toUpperCase(Locale.ENGLISH);
		String[] countryIso = context.getResources().getStringArray (R.array.country_iso);
		int countryIndex = -1;
		// The loop does not stop at a match, so if the array held a code twice the later index
		// would win.
		for(int i =0; i < countryIso.length; i++){
			if(countryCode.equals(countryIso[i])){
				countryIndex = i;	
			}	
		}
		// Unmatched codes fall back to index 233, the same value getIndexCode returns for a 1
		// prefix.
		if (countryIndex < 0) {
			countryIndex = 233;
		}
		
		return countryIndex;
	}
	
	/**
	 * Picks an index from the dialing-code prefix, with or without the plus: any code starting
	 * with 1 (even "+12") gives 233, a 7 prefix gives 191, anything else -1.
	 */
	public static int getIndexCode(String code) {
		if (code.startsWith("+1") || code.startsWith("1")) {
			return 233;
		} else if (code.startsWith("+7") || code.startsWith("7")) {
			return 191;
		} else {
			return -1;
		}
	}
	
	public static String getMyPhoneNumber(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		String yourNumber = tm.getLine1Number();

		// No number or an empty one becomes null; otherwise a missing leading plus is added, e.g.
		// "123" becomes "+123".
		if (yourNumber == null || yourNumber.length() == 0) {
			yourNumber = null;
		} else {
			if (yourNumber.charAt(0) != '+') {
				yourNumber = "+" + yourNumber;
			}
		}
		return yourNumber;
	}
	
	public static boolean isCameraAvailable(Context con) {
		boolean result = false;
		try {
			PackageManager pm = con.getPackageManager();
			Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			List<ResolveInfo> lri = pm.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
			if(lri.size() > 0){
				//okay, device has an intent for image capture
				result =true;
			}

		} catch (Exception e) {

		}
		
		return result;

	}
	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// Only images larger than the request are reduced, dividing the longer side by its own
		// bound with integer division, e.g. height 2400, width 1800 and a 600 request give 2400 /
		// 600 = 4.
		if (height > reqHeight || width > reqWidth) {

			if (height > width) {
				inSampleSize = height / reqHeight;
			} else {
				inSampleSize = width / reqWidth;
			}
		}
		return inSampleSize;
	}
	
	
	public static String getPath(Activity con, Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		// managedQuery leaves the cursor's lifetime to the activity, so it is not closed here;
		// getColumnIndexOrThrow throws if the data column is absent, and an empty result gives
		// null.
		Cursor cursor = con.managedQuery(uri, projection, null, null, null);

		String path = null;
		if (cursor != null) {
			int columnIndex = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			if (cursor.moveToFirst()) {
				path = cursor.getString(columnIndex);
			}
		}
		return path;
	}
	public static String loadPhotoFromSD(Activity con, String path, Runnable runOnErrorPath) {
		String photo=null;
		// Only a blank path triggers the error callback, posted to the UI thread; a missing file,
		// a directory or a decode failure just returns null.
		if(StringUtils.isBlank(path)){
			con.runOnUiThread(runOnErrorPath);
		}
		else{
		    
			File photoFile =new File(path);
			int THUMBNAIL_BIG_WIDTH = 600;
			int THUMBNAIL_BIG_HEIGHT = 600;
			if (photoFile.exists() && !photoFile.isDirectory()){
				
				try {
					
					// First decode with inJustDecodeBounds=true to check
					// dimensions
					final BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(path, options);

					// Calculate inSampleSize
					options.inSampleSize = Utils.calculateInSampleSize(options,
							THUMBNAIL_BIG_WIDTH, THUMBNAIL_BIG_HEIGHT);

					// Decode bitmap with inSampleSize set
					options.inJustDecodeBounds = false;
					Bitmap bitmap=BitmapFactory.decodeFile(path, options);
					photo = bitmapToString(bitmap);
				} catch (Exception e) {
				}
				
		        
		    }
		}
		return photo;
	}
	private static String  bitmapToString(Bitmap bitmap ){
		if(bitmap == null){
			return null;
		}
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The bitmap is recycled right after compressing, so callers must not use it afterwards;
        // Base64.DEFAULT also breaks the text into lines.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream);
        // Create a byte array from ByteArrayOutputStream
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
        byte[] bytes = stream.toByteArray();
        return Base64.encodeToString(bytes, Base64.DEFAULT);
	}
	
}
