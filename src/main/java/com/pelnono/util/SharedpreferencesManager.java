/*
 * Every value lives under a fixed string key in the app's default preferences file. Every getter
 * falls back to a default when its key is absent: null for strings, 0 for mile, and a per-flag
 * boolean. Setters write through SharedPreferences.Editor.apply, so the next getter sees a new
 * value at once while the disk write happens in the background and reports no result.
 */
package com.pelnono.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's preferences store: one singleton over the default SharedPreferences. init(Context)
 * must run (the application's onCreate does it) before any getter or setter.
 */
public class SharedpreferencesManager {

    /**
     * Created eagerly when the class loads, so getIncetance never returns null; only mPreferences
     * waits for init.
     */
    private static final SharedpreferencesManager sInstance = new SharedpreferencesManager();

    /**
     * Null until init. Any getter or setter called before that throws NullPointerException.
     */
    private SharedPreferences mPreferences;

    public static SharedpreferencesManager getIncetance() {
        return sInstance;
    }

    /**
     * Calling it again replaces the handle. Every context of the app resolves to the same default
     * preferences file, so stored values carry over.
     */
    public void init(Context context) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Gives the raw store, which is null before init. Writes made through it share the keys used
     * below.
     */
    public SharedPreferences getDefaultSharedPreferences() {
        return mPreferences;
    }

    /**
     * apply returns at once, so a failed disk write is never reported to the caller.
     */
    private void putString(String key, String value) {
        mPreferences.edit().putString(key, value).apply();
    }

    private void putBoolean(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).apply();
    }

    /**
     * Null until a uuid has been set.
     */
    public String getUuid() { return mPreferences.getString("uuid", null); }
    public void setUuid(String uuid) { putString("uuid", uuid); }

    public String getConfirmKey() { return mPreferences.getString("confirmKey", null); }
    public void setConfirmKey(String confirmKey) { putString("confirmKey", confirmKey); }

    public String getRegId() { return mPreferences.getString("regId", null); }
    public void setRegId(String regId) { putString("regId", regId); }

    public boolean isSignedIn() { return mPreferences.getBoolean("signedIn", false); }
    public void setSignedIn(boolean signedIn) { putBoolean("signedIn", signedIn); }

    public int getMile() { return mPreferences.getInt("mile", 0); }
    /**
     * Writes through its own editor because there is no int helper; it has the same apply
     * behaviour.
     */
    public void setMile(int mile) { mPreferences.edit().putInt("mile", mile).apply(); }

    // Defaults: push and catch alert on, sleep mode off; disaster push off until set (registration sets it, and an
    // update across 2.3.0 offers it through DisasterPushDialog, which only shows while it is off).
    public boolean isPushNotificationEnabled() { return mPreferences.getBoolean("pushNotificationEnabled", true); }
    public void setPushNotificationEnabled(boolean enabled) { putBoolean("pushNotificationEnabled", enabled); }

    public boolean isDisasterPushNotificationEnabled() { return mPreferences.getBoolean("disasterPushNotificationEnabled", false); }
    public void setDisasterPushNotificationEnabled(boolean enabled) { putBoolean("disasterPushNotificationEnabled", enabled); }

    public boolean isSleepModeEnabled() { return mPreferences.getBoolean("sleepModeEnabled", false); }
    public void setSleepModeEnabled(boolean enabled) { putBoolean("sleepModeEnabled", enabled); }

    public boolean isPushSettingRegistered() { return mPreferences.getBoolean("pushSettingRegistered", false); }
    public void setPushSettingRegistered(boolean registered) { putBoolean("pushSettingRegistered", registered); }

    /**
     * Stored as given, with no format check, and null until first set.
     */
    public String getLastDate() { return mPreferences.getString("lastDate", null); }
    public void setLastDate(String lastDate) { putString("lastDate", lastDate); }

    public boolean isCatchAlertEnabled() { return mPreferences.getBoolean("catchAlertEnabled", true); }
    public void setCatchAlertEnabled(boolean enabled) { putBoolean("catchAlertEnabled", enabled); }

    public String getLastAppVersion() { return mPreferences.getString("lastAppVersion", null); }
    public void setLastAppVersion(String version) { putString("lastAppVersion", version); }

    /** JSON of the List&lt;TVAlarm&gt; that TVAlarmManager keeps. */
    public String getTvAlarms() { return mPreferences.getString("tvAlarms", null); }
    /**
     * Passing null removes the key, after which getTvAlarms returns null as it does before any
     * save.
     */
    public void setTvAlarms(String json) { putString("tvAlarms", json); }
}
