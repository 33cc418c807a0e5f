/*
 * Stores each client setting under its own key in the app's default SharedPreferences. Every
 * setting has an overloaded pair of methods. The no-argument form reads the value, with an empty
 * string, zero or false as the default when it is absent. The one-argument form writes it. Writes
 * use commit, which saves synchronously and blocks the calling thread until the value is stored.
 */
package com.bellera.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class ClientPref {

    /**
     * Every ClientPref built from the same app context reads and writes the same default
     * preferences file.
     */
    private SharedPreferences mSharedPreferences;

    public ClientPref(Context context) {
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String ClientUid() {
        // The empty default is what makes Client.isExistClientUid report no id before one is
        // saved.
        return mSharedPreferences.getString("ClientUid", "");
    }

    public void ClientUid(final String uid) {
        // Each setter opens its own editor and commits a single key, so every write is saved on
        // its own.
        mSharedPreferences.edit().putString("ClientUid", uid).commit();
    }

    public String Language() {
        return mSharedPreferences.getString("Language", "");
    }

    public void Language(final String lang) {
        mSharedPreferences.edit().putString("Language", lang).commit();
    }

    public int VersionCode() {
        return mSharedPreferences.getInt("VersionCode", 0);
    }

    public void VersionCode(final int value) {
        mSharedPreferences.edit().putInt("VersionCode", value).commit();
    }

    public String CurrISO() {
        return mSharedPreferences.getString("CurrISO", "");
    }

    public void CurrISO(final String curr) {
        mSharedPreferences.edit().putString("CurrISO", curr).commit();
    }

    public String CurrentQrCode() {
        return mSharedPreferences.getString("CurrentQrCode", "");
    }

    public void CurrentQrCode(final String qrCode) {
        mSharedPreferences.edit().putString("CurrentQrCode", qrCode).commit();
    }

    public int CurrentScanId() {
        return mSharedPreferences.getInt("CurrentScanId", 0);
    }

    public void CurrentScanId(final int value) {
        mSharedPreferences.edit().putInt("CurrentScanId", value).commit();
    }

    public float CurrentAmount() {
        // The int literal 0 widens to 0f for the float default.
        return mSharedPreferences.getFloat("CurrentAmount", 0);
    }

    public void CurrentAmount(final float value) {
        mSharedPreferences.edit().putFloat("CurrentAmount", value).commit();
    }

    public String CurrentVersion() {
        return mSharedPreferences.getString("CurrentVersion", "");
    }

    public void CurrentVersion(final String version) {
        mSharedPreferences.edit().putString("CurrentVersion", version).commit();
    }

    public String GcmRegId() {
        return mSharedPreferences.getString("GcmRegId", "");
    }

    public void GcmRegId(final String regId) {
        mSharedPreferences.edit().putString("GcmRegId", regId).commit();
    }

    public boolean isNeedSendPush() {
        return mSharedPreferences.getBoolean("isNeedSendPush", false);
    }

    public void isNeedSendPush(final boolean value) {
        mSharedPreferences.edit().putBoolean("isNeedSendPush", value).commit();
    }
}
