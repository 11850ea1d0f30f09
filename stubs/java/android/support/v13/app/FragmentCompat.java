// Stand-in for support-v13 FragmentCompat (support-v13 is not served): hands the permission request
// on to the platform's android.app.Fragment. Below API 23 permissions are granted at install, so
// the callers never ask there.
package android.support.v13.app;

import android.app.Fragment;

public final class FragmentCompat {

    private FragmentCompat() {
    }

    public static void requestPermissions(Fragment fragment, String[] permissions, int requestCode) {
        fragment.requestPermissions(permissions, requestCode);
    }
}
