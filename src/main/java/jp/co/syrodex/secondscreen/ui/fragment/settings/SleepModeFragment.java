/*
 * Sleep-mode settings screen with one switch that mirrors the stored sleep-mode flag. Toggling it
 * registers or deletes a night-delivery entry through ApiManager, and the new flag is saved only
 * when the server answers with code S100; otherwise the switch flips back.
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

@EFragment(R.layout.fragment_settings_sleep_mode)
public class SleepModeFragment extends BaseFragment {

    @ViewById(R.id.fragment_settings_sleep_mode_switch)
    Switch mSwitchView;

    @AfterViews
    protected void afterViews() {
        setupTitlebar("おやすみモード設定", true);

        // Any callback this causes carries the stored value, so the handler below returns without
        // sending a request.
        mSwitchView.setChecked(PersistentManager.isSleepModeEnabled());
    }

    @CheckedChange(R.id.fragment_settings_sleep_mode_switch)
    @IgnoreWhen(value = IgnoreWhen.State.VIEW_DESTROYED)
    protected void switchChanged(final boolean value) {
        // A real change made offline is undone at once; the undo re-enters this method with the
        // stored value and stops at the next check.
        if (value != PersistentManager.isSleepModeEnabled()
                && !NetworkManager.checkReachable(getActivity())) {
            mSwitchView.setChecked(!value);
            return;
        }

        if (value == PersistentManager.isSleepModeEnabled()) {
            return;
        }

        Task<Map<String, Object>> task = null;
        if (value) {
            task = ApiManager.registerDeliveryNight(AppConst.GCM_PROJECT_ID,
                    PersistentManager.getRegId());
        } else {
            task = ApiManager.deleteDeliveryNight(AppConst.GCM_PROJECT_ID,
                    PersistentManager.getRegId());
        }

        task.continueWith(new Continuation<Map<String, Object>, Void>() {
            @Override
            public Void then(Task<Map<String, Object>> task) throws Exception {
                // Success needs a completed, non-faulted, non-cancelled task whose result maps
                // code to the string S100. For example, code S100 saves value, while any other
                // code, a missing code or a failed task falls through to the revert below.
                if (task.isCompleted() && !task.isFaulted() && !task.isCancelled()) {
                    Map<String, Object> result = task.getResult();
                    if (result.containsKey("code") && "S100".equals(result.get("code"))) {
                        PersistentManager.setSleepModeEnabled(value);
                        return null;
                    }
                }
                // Reverting re-enters switchChanged with the old value, which still equals the
                // stored flag, so no second request is sent.
                mSwitchView.setChecked(!value);
                return null;
            }
        });
    }
}
