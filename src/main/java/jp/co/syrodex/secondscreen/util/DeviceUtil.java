package jp.co.syrodex.secondscreen.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.TypedValue;

import java.util.UUID;

public class DeviceUtil {

    /** dp to pixels on the context's display. */
    public static int getPx(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /** A new random id for a device registering as a member. */
    public static String getUuid() {
        return UUID.randomUUID().toString();
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
