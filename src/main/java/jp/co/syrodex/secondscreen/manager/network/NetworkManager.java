/*
 * Checks whether the device has a connected active network and can tell the user by toast when it
 * does not; the ConnectivityManager is fetched once and cached in a static field.
 */
package jp.co.syrodex.secondscreen.manager.network;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import jp.co.syrodex.secondscreen.util.ContextUtil;
import jp.co.syrodex.secondscreen.util.ToastUtil;

public class NetworkManager {
    
    static ConnectivityManager sConnectivityManager;
    static Toast sToast;
    
    public static boolean isReachable() {
        if (sConnectivityManager == null) {
            sConnectivityManager = (ConnectivityManager)ContextUtil.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        NetworkInfo flag = sConnectivityManager.getActiveNetworkInfo();
        // No active network gives null, which counts as unreachable, the same as a network that is
        // present but not connected.
        if (flag == null) {
            return false;
        }
        else if (flag.isConnected()) {
            return true;
        }
        else {
            return false;
        }
    }
    
    public static boolean checkReachable(Activity activity) {
        if (!isReachable()) {
            // The toast is posted to the UI thread, and the method returns false at once without
            // waiting for it.
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Cancelling the previous toast keeps repeated checks from stacking messages.
                    if (sToast != null) {
                        sToast.cancel();
                    }
                    sToast = ToastUtil.showLongToast("ネットワーク圏外です");
                }
                
            });
            return false;
        }
        else {
            return true;
        }
        
    }
}
