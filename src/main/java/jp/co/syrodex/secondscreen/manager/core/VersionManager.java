/*
 * Runs a callback once after an app upgrade: it compares the running version with the last stored
 * one, calls the listener when the running one is newer, and then stores the running version so
 * the same upgrade is not reported again.
 */
package jp.co.syrodex.secondscreen.manager.core;

import com.google.common.base.Strings;

import jp.co.syrodex.secondscreen.model.Version;

public class VersionManager {
    
    public interface VersionListener {
	    void onUpdate(Version lastVersion, Version currentVersion);
    }
    
    public static void executeOnceAfterUpdate(VersionListener listener) {
	    // With no UUID stored it returns early and stores no version.
	    if (isNew()) {
		    return;
	    }
	    
	    Version currentVersion = Version.currentVersion();
	    
	    String lastVersionStr = PersistentManager.getLastAppVersion();
	    if (Strings.isNullOrEmpty(lastVersionStr)) {
		    // A missing stored version counts as "2.3.0", so running 2.4.0 calls onUpdate with
		    // 2.3.0 and 2.4.0.
		    lastVersionStr = "2.3.0";
	    }
	    Version lastVersion = new Version(lastVersionStr);
	    
	    if (currentVersion != null && currentVersion.isNewerThan(lastVersion) &&
            listener != null) {
            listener.onUpdate(lastVersion, currentVersion);
	    }
	    
	    PersistentManager.setLastAppVersion(currentVersion.toString());
    }
    
    private static boolean isNew() {
	    return Strings.isNullOrEmpty(PersistentManager.getUuid());
    }
}
