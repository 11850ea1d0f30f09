/*
 * Settings menu whose buttons each ask the hosting AppActivity to show another settings screen,
 * and which hides the sign-up button while the user is signed in.
 */
package jp.co.syrodex.secondscreen.ui.fragment.settings;

import android.view.View;
import android.widget.ImageButton;

import jp.co.syrodex.secondscreen.R;
import jp.co.syrodex.secondscreen.manager.core.PersistentManager;
import jp.co.syrodex.secondscreen.ui.activity.AppActivity;
import jp.co.syrodex.secondscreen.ui.fragment.base.BaseFragment;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_settings_menu)
public class SettingsMenuFragment extends BaseFragment {

    @Override
    public void onResume() {
        super.onResume();

        // Checked on every resume rather than once, so returning from sign-up hides the button;
        // buttonSignup is bound when the view is created, before resume.
        if (PersistentManager.isSignedIn()) {
            buttonSignup.setVisibility(View.GONE);
        } else {
            buttonSignup.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Every click handler casts the activity, so this fragment must be hosted by an AppActivity or
     * the cast throws ClassCastException.
     */
    @Click(R.id.fragment_settings_btn_push_notification)
    protected void settingsButtonPushNotificationPressed() {
        ((AppActivity) getActivity()).showSettingsPushNotification();
    }

    @Click(R.id.fragment_settings_btn_sleep_mode)
    protected void settingsButtonSleepModePressed() {
        ((AppActivity) getActivity()).showSettingsSleepMode();
    }

    /**
     * The only widget kept in a field, because onResume changes its visibility.
     */
    @ViewById(R.id.fragment_settings_btn_signup)
    ImageButton buttonSignup;

    @Click(R.id.fragment_settings_btn_signup)
    protected void settingsButtonSignupPressed() {
        ((AppActivity) getActivity()).showSettingsSignup();
    }

    @Click(R.id.fragment_settings_btn_help)
    protected void settingsButtonHelpPressed() {
        ((AppActivity) getActivity()).showSettingsHelp();
    }

    @Click(R.id.fragment_settings_btn_disclaimers)
    protected void settingsButtonDisclaimersPressed() {
        ((AppActivity) getActivity()).showSettingsDisclaimers();
    }

    /**
     * The about button opens the settings submenu rather than a single page.
     */
    @Click(R.id.fragment_settings_btn_about)
    protected void settingsButtonAboutPressed() {
        ((AppActivity) getActivity()).showSettingsSubMenu();
    }

    @AfterViews
    protected void afterViews() {
    }
}
