package jp.co.syrodex.secondscreen.ui.fragment.settings;

import android.widget.TextView;

import jp.co.syrodex.secondscreen.R;
import jp.co.syrodex.secondscreen.model.Version;
import jp.co.syrodex.secondscreen.ui.activity.AppActivity;
import jp.co.syrodex.secondscreen.ui.fragment.base.BaseFragment;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_settings_submenu)
public class SettingsSubMenuFragment extends BaseFragment {

    @ViewById(R.id.fragment_settings_submenu_lbl_version)
    TextView mLabelVersion;

    @AfterViews
    protected void afterViews() {
        setupTitlebar("アプリについて", true);

        // The label shows whatever Version.currentVersion().toString() returns; it is bound before
        // afterViews runs.
        mLabelVersion.setText(Version.currentVersion().toString());

    }

    /**
     * The cast requires the host to be an AppActivity.
     */
    @Click(R.id.fragment_settings_submenu_btn_copyrights)
    protected void buttonCopyrightsPressed() {
        ((AppActivity) getActivity()).showSettingsCopyrights();
    }
}
