/*
 * Splash screen that waits 500 ms after its views are ready, then opens StartupActivity_ when no
 * confirm key is stored, or AppActivity_ otherwise, and closes itself. While in the foreground it
 * listens for the local "notificationVersionUp" broadcast through VersionUpNoticeReceiver and
 * refreshes ContextManager status on each resume.
 */
package jp.co.syrodex.secondscreen.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.google.common.base.Strings;

import jp.co.syrodex.secondscreen.R;
import jp.co.syrodex.secondscreen.manager.core.ContextManager;
import jp.co.syrodex.secondscreen.manager.core.PersistentManager;
import jp.co.syrodex.secondscreen.receiver.VersionUpNoticeReceiver;
import jp.co.syrodex.secondscreen.util.LocalBroadcastUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.activity_main)
public class MainActivity extends Activity {

    BroadcastReceiver mVersionUpReceiver;

//========================================================================================================================================
// Override
//========================================================================================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new receiver on every resume, paired with the unregister in onPause.
        mVersionUpReceiver = new VersionUpNoticeReceiver(this);
        LocalBroadcastUtil.register(mVersionUpReceiver, "notificationVersionUp");

        ContextManager.updateStatus();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastUtil.unregister(mVersionUpReceiver);
    }

//========================================================================================================================================
// UiThread
//========================================================================================================================================

    @AfterViews
    protected void afterViews() {
        // Delay後にApp or Startup画面へ遷移する
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skips navigation if the screen was closed during the delay.
                if (!isFinishing()) {
                    // A null or empty stored confirm key routes to the startup screen.
                    if (Strings.isNullOrEmpty(PersistentManager.getConfirmKey())) {
                        showStartup();
                    } else {
                        showApp();
                    }
                }
            }
        }, 500);
    }

    /**
     * The zero transition and finish keep this splash out of the back stack.
     */
    public void showStartup() {
        startActivity(new Intent(this, StartupActivity_.class));
        overridePendingTransition(0, 0);
        finish();
    }

    public void showApp() {
        startActivity(new Intent(this, AppActivity_.class));
        overridePendingTransition(0, 0);
        finish();
    }

}
