/*
 * Wraps a SharedpreferencesManager singleton in static getters and setters, so every value
 * survives restarts and each read or write goes through getIncetance(). reset writes logged-out
 * defaults: identifiers and last date cleared, signed out with zero mile, push, disaster push and
 * catch alert on, sleep mode off, push setting unregistered. reset does not touch the last app
 * version, so VersionManager keeps its stored version. ContextManager writes sign-in state and
 * mile here after each status check. The UUID stored here decides both whether that check calls
 * the API and whether VersionManager treats the install as new.
 */
package jp.co.syrodex.secondscreen.manager.core;

import com.pelnono.util.SharedpreferencesManager;

/**
 * アプリの状態を永続化するためのマネージャー
 */
public class PersistentManager {
    
    /**
     * Clearing the UUID makes VersionManager treat the app as new, and makes
     * ContextManager.updateStatus skip the API call and report signed out.
     */
    public static void reset() {
        setUuid(null);
        setConfirmKey(null);
        setRegId(null);
        
        setSignedIn(false);
        setMile(0);
        // Notification settings return to enabled after a reset, not disabled.
        setPushNotificationEnabled(true);
        setDisasterPushNotificationEnabled(true);
        setSleepModeEnabled(false);
        
        setPushSettingRegistered(false);
        setLastDate(null);
        
        setCatchAlertEnabled(true);
    }
    
    public static String getUuid() {
        return SharedpreferencesManager.getIncetance().getUuid();
    }
    
    public static void setUuid(String uuid) {
    	SharedpreferencesManager.getIncetance().setUuid(uuid);
    }
    
    public static String getConfirmKey() {
        return SharedpreferencesManager.getIncetance().getConfirmKey();
    }
    
    public static void setConfirmKey(String key) {
    	SharedpreferencesManager.getIncetance().setConfirmKey(key);
    }
    
    public static String getRegId() {
        return SharedpreferencesManager.getIncetance().getRegId();
    }
    
    public static void setRegId(String regId) {
    	SharedpreferencesManager.getIncetance().setRegId(regId);
    }
    
    /**
     * Holds the result of the last status check; ContextManager.updateStatus overwrites it with
     * the server's answer.
     */
    public static boolean isSignedIn() {
        return SharedpreferencesManager.getIncetance().isSignedIn();
    }
    
    public static void setSignedIn(boolean flag) {
    	SharedpreferencesManager.getIncetance().setSignedIn(flag);
    }
    
    public static int getMile() {
        return SharedpreferencesManager.getIncetance().getMile();
    }
    
    public static void setMile(int mile) {
    	SharedpreferencesManager.getIncetance().setMile(mile);
    }
    
    public static boolean isPushNotificationEnabled() {
        return SharedpreferencesManager.getIncetance().isPushNotificationEnabled();
    }
    public static void setPushNotificationEnabled(boolean flag) {
    	SharedpreferencesManager.getIncetance().setPushNotificationEnabled(flag);
	}
    public static boolean isDisasterPushNotificationEnabled() {
        return SharedpreferencesManager.getIncetance().isDisasterPushNotificationEnabled();
    }
    public static void setDisasterPushNotificationEnabled(boolean flag) {
    	SharedpreferencesManager.getIncetance().setDisasterPushNotificationEnabled(flag);
	}

    public static boolean isSleepModeEnabled() {
        return SharedpreferencesManager.getIncetance().isSleepModeEnabled();
    }

    public static void setSleepModeEnabled(boolean flag) {
    	SharedpreferencesManager.getIncetance().setSleepModeEnabled(flag);
	}

    public static boolean isPushSettingRegistered() {
        return SharedpreferencesManager.getIncetance().isPushSettingRegistered();
    }
    public static void setPushSettingRegistered(boolean flag) {
    	SharedpreferencesManager.getIncetance().setPushSettingRegistered(flag);
	}
    
    // 番組表更新用 起動日時
    public static String getLastDate() {
        return SharedpreferencesManager.getIncetance().getLastDate();
    }
    public static void setLastDate(String lastDate) {
    	SharedpreferencesManager.getIncetance().setLastDate(lastDate);
    }

    // キャッチアラート設定
    public static boolean isCatchAlertEnabled() {
        return SharedpreferencesManager.getIncetance().isCatchAlertEnabled();
    }
    public static void setCatchAlertEnabled(boolean enabled) {
    	SharedpreferencesManager.getIncetance().setCatchAlertEnabled(enabled);
    }
    
    // アプリアップグレード検出用
    public static String getLastAppVersion() {
        return SharedpreferencesManager.getIncetance().getLastAppVersion();
    }
    /**
     * Written by VersionManager after each check with the running version string; reset leaves it
     * in place.
     */
    public static void setLastAppVersion(String version) {
    	SharedpreferencesManager.getIncetance().setLastAppVersion(version);
	}
    
}
