/*
 * Gives the app one object through which to read and write per-install settings: client id,
 * language, currency, current QR code, scan id and amount, registered version code, push
 * registration id and push flag, and current version. Every getter and setter delegates straight
 * to ClientPref, so each value lives in SharedPreferences and survives process restarts. The class
 * also owns a scheduled executor with three core threads, which it hands out for periodic tasks.
 */
package com.bellera.client;

import android.content.Context;

import java.util.concurrent.ScheduledThreadPoolExecutor;

public class Client {
    protected ClientPref pref;
    /**
     * One pool per Client, shared by every caller of getPeriodicTaskExecuter.
     */
    private final ScheduledThreadPoolExecutor executer = new ScheduledThreadPoolExecutor(3);

    public Client(Context context) {
        pref = new ClientPref(context);
    }

    public void setClientUid(String uid) {
        pref.ClientUid(uid);
    }

    public String getClientUid() {
        return pref.ClientUid();
    }

    public boolean isExistClientUid() {
        // An id counts as present only when it is longer than 30 characters. The empty default
        // fails, and so does any shorter stored value.
        return pref.ClientUid().length() > 30;
    }

    public ScheduledThreadPoolExecutor getPeriodicTaskExecuter() {
        return executer;
    }

    public void setLanguage(final String lang) {
        pref.Language(lang);
    }

    public String getLanguage() {
        return pref.Language();
    }


    public String getCurrISO() {
        return pref.CurrISO();
    }

    public void setCurrISO(final String curr) {
        pref.CurrISO(curr);
    }

    /**
     * Resets most settings to their read defaults and always returns true. CurrentScanId and
     * CurrentVersion are left unchanged.
     */
    public boolean clearClient() {
        pref.ClientUid("");
        pref.CurrISO("");
        pref.Language("");
        pref.CurrentQrCode("");
        pref.CurrentAmount(0);
        pref.VersionCode(0);
        pref.GcmRegId("");
        pref.isNeedSendPush(false);
        return true;
    }

    public void setCurrentQrCode(String qrCode) {
        pref.CurrentQrCode(qrCode);
    }

    public String getCurrentQrCode() {
        return pref.CurrentQrCode();
    }

    public int getCurrentScanId() {
        return pref.CurrentScanId();
    }

    public void setCurrentScanId(int currentScanId) {
        pref.CurrentScanId(currentScanId);
    }

    public float getCurrentAmount() {
        return pref.CurrentAmount();
    }

    public void setCurrentAmount(float amount) {
        pref.CurrentAmount(amount);
    }

    public void setRegisteredVersionCode(int versionCode) {
        pref.VersionCode(versionCode);
    }

    public int getRegisteredVersionCode() {
        return pref.VersionCode();
    }

    public void setGcmRegId(String regId) {
        pref.GcmRegId(regId);
    }

    public String getGcmRegId() {
        return pref.GcmRegId();
    }

    public void setNeedSendPush(boolean needSendPush) {
        pref.isNeedSendPush(needSendPush);
    }

    public boolean isNeedSendPush() {
        return pref.isNeedSendPush();
    }

    public String getCurrentVersion() {
        return pref.CurrentVersion();
    }

    public void setCurrentVersion(String currentVersion) {
        pref.CurrentVersion(currentVersion);
    }
}
