/*
 * Shows two switches, one for general push notifications and one for disaster push notifications,
 * and keeps each in step with the stored flag in PersistentManager and with the server
 * registration. After the views are bound, afterViews copies the stored flags into the switches.
 * Each later toggle goes through a handler that first checks reachability, then asks ApiManager to
 * register or unregister the device, and writes the new flag only on a successful reply. When the
 * request cannot be made or fails, the switch is set back, which re-enters the same handler with a
 * value equal to the stored flag, so it ends at once.
 */
package jp.co.syrodex.secondscreen.ui.fragment.settings;

import android.widget.Switch;

import bolts.Continuation;
import bolts.Task;

import java.util.Map;

import jp.co.syrodex.secondscreen.AppConst;
import jp.co.syrodex.secondscreen.R;
import jp.co.syrodex.secondscreen.manager.core.PersistentManager;
import jp.co.syrodex.secondscreen.manager.network.ApiManager;
import jp.co.syrodex.secondscreen.manager.network.NetworkManager;
import jp.co.syrodex.secondscreen.ui.fragment.base.BaseFragment;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.CheckedChange;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.IgnoreWhen;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_settings_push_notification)
public class PushNotificationFragment extends BaseFragment {

    /**
     * Bound once the view exists and set to null again when it is destroyed, so the handlers below
     * only make sense while a view is present.
     */
    @ViewById(R.id.fragment_settings_push_notification_switch)
    Switch mSwitchView;

    @ViewById(R.id.fragment_settings_disaster_push_notification_switch)
    Switch mDisasterSwitchView;

    @AfterViews
    protected void afterViews() {
        // Any change callback these setChecked calls cause carries the stored value, so the
        // handlers return before sending any request.
        setupTitlebar("プッシュ通知設定", true);

        // push notification
        mSwitchView.setChecked(PersistentManager.isPushNotificationEnabled());

        // disaster push notification
        mDisasterSwitchView.setChecked(PersistentManager.isDisasterPushNotificationEnabled());
    }

    @CheckedChange(R.id.fragment_settings_push_notification_switch)
    @IgnoreWhen(value = IgnoreWhen.State.VIEW_DESTROYED)
    protected void switchChanged(final boolean value) {
        // A real change with no network is undone right away. Example: stored false, user turns
        // the switch on offline; setChecked(false) fires this method again with false, which now
        // equals the stored value and returns at the next check.
        if (value != PersistentManager.isPushNotificationEnabled()
                && !NetworkManager.checkReachable(getActivity())) {
            mSwitchView.setChecked(!value);
            return;
        }

        // Also stops re-entry from the revert calls and from afterViews, so no request is sent for
        // a value that is already stored.
        if (value == PersistentManager.isPushNotificationEnabled()) {
            return;
        }

        Task<Map<String, Object>> task = null;
        if (value) {
            task = ApiManager.addGcm(PersistentManager.getUuid(), AppConst.GCM_PROJECT_ID,
                    PersistentManager.getRegId());
        } else {
            task = ApiManager.delGcm(PersistentManager.getUuid(), AppConst.GCM_PROJECT_ID,
                    PersistentManager.getRegId());
        }

        // value is captured for the continuation; the flag is saved only on a successful reply,
        // otherwise the switch flips back and the re-entered handler returns because the stored
        // flag still holds the old value.
        task.continueWith(new Continuation<Map<String, Object>, Void>() {
            @Override
            public Void then(Task<Map<String, Object>> task) throws Exception {
                if (task.isCompleted() && ApiManager.isSuccess(task.getResult())) {
                    PersistentManager.setPushNotificationEnabled(value);
                } else {
                    mSwitchView.setChecked(!value);
                }
                return null;
            }
        });
    }

    @CheckedChange(R.id.fragment_settings_disaster_push_notification_switch)
    @IgnoreWhen(value = IgnoreWhen.State.VIEW_DESTROYED)
    protected void disasterSwitchChanged(final boolean value) {
        // Same flow as switchChanged, but checks the disaster flag and uses the disaster register
        // and unregister calls, which send no UUID.
        if (value != PersistentManager.isDisasterPushNotificationEnabled()
                && !NetworkManager.checkReachable(getActivity())) {
            mDisasterSwitchView.setChecked(!value);
            return;
        }


        if (value == PersistentManager.isDisasterPushNotificationEnabled()) {
            return;
        }

        Task<Map<String, Object>> task = null;
        if (value) {
            task = ApiManager.registerDisasterPush(AppConst.GCM_PROJECT_ID,
                    PersistentManager.getRegId());
        } else {
            task = ApiManager.unregisterDisasterPush(AppConst.GCM_PROJECT_ID,
                    PersistentManager.getRegId());
        }

        task.continueWith(new Continuation<Map<String, Object>, Void>() {
            @Override
            public Void then(Task<Map<String, Object>> task) throws Exception {
                if (task.isCompleted() && ApiManager.isSuccess(task.getResult())) {
                    PersistentManager.setDisasterPushNotificationEnabled(value);
                } else {
                    mDisasterSwitchView.setChecked(!value);
                }
                return null;
            }
        });
    }
}
