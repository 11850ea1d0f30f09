/*
 * Asks the user whether to enable disaster push notifications, in an activity whose layout and
 * button clicks are bound by AndroidAnnotations. Yes sends a registration request with the project
 * ID and the stored registration ID, saves the setting only on a successful result, and then
 * closes; No just closes.
 */
package com.pelnono.dialog;

import android.app.Activity;
import android.content.BroadcastReceiver;

import bolts.Continuation;
import bolts.Task;

import java.util.Map;

import jp.co.syrodex.secondscreen.AppConst;
import jp.co.syrodex.secondscreen.R;
import jp.co.syrodex.secondscreen.manager.core.ContextManager;
import jp.co.syrodex.secondscreen.manager.core.PersistentManager;
import jp.co.syrodex.secondscreen.manager.network.ApiManager;
import jp.co.syrodex.secondscreen.receiver.VersionUpNoticeReceiver;
import jp.co.syrodex.secondscreen.util.LocalBroadcastUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.disaster_push_dialog)
public class DisasterPushDialog extends Activity {

    BroadcastReceiver mVersionUpReceiver;

    @AfterViews
    protected void afterViews() {
    }
    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered on each resume and removed in onPause, so the version-up
        // receiver is active only while the activity is in the foreground.
        this.mVersionUpReceiver = new VersionUpNoticeReceiver(this);
        LocalBroadcastUtil.register(mVersionUpReceiver, "notificationVersionUp");
        ContextManager.updateStatus();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastUtil.unregister(mVersionUpReceiver);
    }

    @Click(R.id.button_yes)
    protected void buttonYesPressed() {
        // continueWith runs the continuation whether the task succeeded, failed or was cancelled,
        // so the dialog closes in every case.
        ApiManager.registerDisasterPush(AppConst.GCM_PROJECT_ID, PersistentManager.getRegId()).continueWith(new Continuation<Map<String, Object>, Void>() {
            @Override
            public Void then(Task<Map<String, Object>> task) throws Exception {
                // isCompleted is also true for faulted or cancelled tasks, so the success check on
                // the result decides; when it fails, the stored flag is left unchanged.
                if (task.isCompleted() && ApiManager.isSuccess(task.getResult())) {
                    PersistentManager.setDisasterPushNotificationEnabled(true);
                }

                finish();
                return null;
            }
        });
    }

    @Click(R.id.button_no)
    protected void buttonNoPressed() {
        finish();
    }
}
