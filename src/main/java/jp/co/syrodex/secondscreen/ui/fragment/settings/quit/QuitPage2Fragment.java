/*
 * Second step of the quit flow: takes the chosen reason and details as fragment arguments and, on
 * submit, sends them to the member deletion API with the stored UUID, the GCM project id and the
 * registration id. A progress HUD is shown before the request and dismissed in the callback. On
 * success it passes the response's entry_type and sns_link values to the activity's third page;
 * any other outcome shows a failure toast and stays on this page.
 */
package jp.co.syrodex.secondscreen.ui.fragment.settings.quit;

import android.widget.Switch;

import bolts.Continuation;
import bolts.Task;

import java.util.Map;

import jp.co.syrodex.secondscreen.AppConst;
import jp.co.syrodex.secondscreen.R;
import jp.co.syrodex.secondscreen.manager.core.ContextManager;
import jp.co.syrodex.secondscreen.manager.core.PersistentManager;
import jp.co.syrodex.secondscreen.manager.network.ApiManager;
import jp.co.syrodex.secondscreen.ui.activity.AppActivity;
import jp.co.syrodex.secondscreen.ui.fragment.base.BaseFragment;
import jp.co.syrodex.secondscreen.util.ToastUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_settings_quit_page2)
public class QuitPage2Fragment extends BaseFragment {
    @ViewById(R.id.fragment_settings_sleep_mode_switch) Switch switchView;
    /**
     * Filled from the arguments during onCreate, before the superclass onCreate and any view
     * callback.
     */
    @FragmentArg("reason") String reason;
    @FragmentArg("details") String details;

    @AfterViews
    protected void afterViews() {
        setupTitlebar("退会", true);
    }

    @Click(R.id.fragment_settings_quit_page2_btn_cancel)
    protected void buttonCancelPressed() {
        getFragmentManager().popBackStack();
    }

    @Click(R.id.fragment_settings_quit_page2_btn_submit)
    protected void buttonSubmitPressed() {
        ContextManager.showHUD(getActivity(), "読み込み中");

        ApiManager.delMember(
                PersistentManager.getUuid(),
                reason, details,
                AppConst.GCM_PROJECT_ID,
                PersistentManager.getRegId()
        ).continueWith(new Continuation<Map<String, Object>, Void>() {
            @Override
            public Void then(Task<Map<String, Object>> task) throws Exception {
                // Dismissed first, so the HUD is removed on both the success and failure paths.
                ContextManager.dismissHUD(getActivity());

                // Only a successful result returns early; every other path falls through to the
                // failure toast.
                if (task.isCompleted()) {
                    Map<String, Object> result = task.getResult();

                    if (ApiManager.isSuccess(result)) {
                        // Unchecked cast; if a key is absent, type or url is null and is passed on
                        // as is.
                        Map<String, String> data = (Map<String, String>) ApiManager.getData(result);
                        String type = data.get("entry_type");
                        String url = data.get("sns_link");
                        ((AppActivity) getActivity()).showQuitPage3(type, url);
                        return null;
                    }
                }

                ToastUtil.showShortToast("退会処理に失敗しました");

                return null;
            }
        });
    }
}
