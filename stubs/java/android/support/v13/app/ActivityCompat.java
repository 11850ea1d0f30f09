// Stand-in for support-v13 ActivityCompat (support-v13 is not served): the served support-v4
// ActivityCompat (requestPermissions and the rest) under its v13 name.
package android.support.v13.app;

public class ActivityCompat extends android.support.v4.app.ActivityCompat {

    protected ActivityCompat() {
    }
}
