package jp.co.syrodex.secondscreen.model;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Locale;

import jp.co.syrodex.secondscreen.util.ContextUtil;
import jp.co.syrodex.secondscreen.util.LogUtil;

/**
 * This class represents versions of this app.
 */
public class Version implements Comparable<Version> {

    /**
     * A part that the version string leaves out stays null. toString, compareTo, isNewerThan and
     * isOlderThan unbox these fields, so they expect a Version whose parts are all present.
     */
    private Integer major;
    private Integer minor;
    private Integer build;

    /**
     * Initializes an instance with version string.
     * The format of the version string is "{major}.{minor}.{build}".
     * {major}, {minor}, and {build} is numerical number.
     * {minor} and {build} can be omitted.
     * @param versionString version string
     */
    public Version(String versionString) {
        if(versionString == null || versionString.isEmpty())
            return;
        // The dot is escaped because split takes a regex. For example, "3.12.0" gives major 3,
        // minor 12 and build 0. Parts after the third are ignored, and a part that is not a number
        // makes Integer.valueOf throw NumberFormatException.
        String[] sta = versionString.split("\\.");
        if(1 <= sta.length)
            this.major = Integer.valueOf(sta[0]);
        if(2 <= sta.length)
            this.minor = Integer.valueOf(sta[1]);
        if(3 <= sta.length)
            this.build = Integer.valueOf(sta[2]);
    }

    /**
     * returns current version.
     * @return Version
     */
    public static Version currentVersion() {
        Context context = ContextUtil.getApplicationContext();
        PackageManager packageManager = context.getPackageManager();
        // If the package lookup fails, this empty string makes the constructor return early,
        // leaving all parts null.
        String versionName = "";
        try {
            versionName = packageManager.getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e(e);
        }
        return new Version(versionName);
    }

    @Override
    public String toString() {
        // The locale is fixed so the digits are formatted the same way on every device.
        return String.format(Locale.JAPANESE, "%d.%d.%d", this.major.intValue(), this.minor.intValue(), this.build.intValue());
    }

    @Override
    public int compareTo(Version another) {
        if(another == null)
            return 1;
        int comp = this.major.compareTo(another.major);
        if(comp != 0)
            return comp;
        comp = this.minor.compareTo(another.minor);
        if(comp != 0 || this.build == null || another.build == null)
            return comp;
        return this.build.compareTo(another.build);
    }

    /**
     * Compares to another version and returns this version is newer or not.
     * @param another Version to compare
     */
    public boolean isNewerThan(Version another) {
        if(another == null)
            return false;
        int comp = this.major.compareTo(another.major);
        if(comp > 0) {
            return true;
        } else if(comp < 0) {
            return false;
        } else {
            comp = this.minor.compareTo(another.minor);
            if(comp > 0) {
                return true;
            } else if(comp < 0) {
                return false;
            } else {
                comp = this.build.compareTo(another.build);
                if(comp > 0)
                    return true;
                else
                    return false;
            }
        }
    }

    /**
     * Compares to another version and returns this version is older or not.
     * @param another Version to compare
     */
    public boolean isOlderThan(Version another) {
        if(another == null)
            return false;
        int comp = this.major.compareTo(another.major);
        if(comp > 0) {
            return false;
        } else if(comp < 0) {
            return true;
        } else {
            comp = this.minor.compareTo(another.minor);
            if(comp > 0) {
                return false;
            } else if(comp < 0) {
                return true;
            } else {
                comp = this.build.compareTo(another.build);
                if(comp > 0)
                    return false;
                else if(comp < 0)
                    return true;
                else
                    return false;
            }
        }
    }

}
