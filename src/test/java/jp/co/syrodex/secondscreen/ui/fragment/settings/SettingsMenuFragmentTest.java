package jp.co.syrodex.secondscreen.ui.fragment.settings;

import static jp.co.syrodex.secondscreen.ui.activity.AppActivityTest.click;
import static jp.co.syrodex.secondscreen.ui.activity.AppActivityTest.current;
import static jp.co.syrodex.secondscreen.ui.activity.AppActivityTest.start;
import static jp.co.syrodex.secondscreen.ui.activity.AppActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.common.base.Strings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.syrodex.secondscreen.AppConst;
import jp.co.syrodex.secondscreen.AppTestSupport;
import jp.co.syrodex.secondscreen.R;
import jp.co.syrodex.secondscreen.manager.core.PersistentManager;
import jp.co.syrodex.secondscreen.manager.network.ApiManager;
import jp.co.syrodex.secondscreen.manager.ui.BrowserManager;
import jp.co.syrodex.secondscreen.model.Version;
import jp.co.syrodex.secondscreen.ui.activity.AppActivity_;
import jp.co.syrodex.secondscreen.ui.fragment.webview.WebViewFragment;

/** Settings, from the header's help button: each entry of the menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsMenuFragmentTest {

    @Test
    public void menuEntriesDoTheirJobs() throws Exception {
        AppTestSupport.startBackend();
        String uuid = AppTestSupport.registerMember();
        AppTestSupport.signUp();
        AppActivity_ app = start();
        // Waits for both sign-in and a registration id, because the membership deletion near the
        // end sends getRegId() to the backend.
        until(() -> PersistentManager.isSignedIn() && !Strings.isNullOrEmpty(PersistentManager.getRegId()));
        click(app, R.id.header_btn_help);
        // A member sees no sign-up entry; the non-member test below opens it.
        assertEquals(View.GONE, app.findViewById(R.id.fragment_settings_btn_signup).getVisibility());

        // push switches: the stored flag follows the stand-in's answer
        click(app, R.id.fragment_settings_btn_push_notification);
        toggle(app, R.id.fragment_settings_push_notification_switch);
        // The flag is checked only after the reply arrives, since toggle() returns as soon as the
        // request is sent.
        until(() -> !PersistentManager.isPushNotificationEnabled());
        // Records the starting value so the test only needs the flag to flip, in whichever
        // direction.
        boolean disaster = PersistentManager.isDisasterPushNotificationEnabled();
        toggle(app, R.id.fragment_settings_disaster_push_notification_switch);
        until(() -> PersistentManager.isDisasterPushNotificationEnabled() != disaster);
        click(app, R.id.titlebar_btn_back);

        // sleep mode: on once the answer's code is S100
        click(app, R.id.fragment_settings_btn_sleep_mode);
        toggle(app, R.id.fragment_settings_sleep_mode_switch);
        until(PersistentManager::isSleepModeEnabled);
        click(app, R.id.titlebar_btn_back);

        click(app, R.id.fragment_settings_btn_help);
        // loaded() reads the URL the current WebViewFragment's view last loaded, which must match
        // the one BrowserManager builds.
        assertEquals(BrowserManager.getURLForHelp(), loaded(app));
        click(app, R.id.titlebar_btn_back);
        click(app, R.id.fragment_settings_btn_disclaimers);
        assertEquals(BrowserManager.getURLForDisclaimers(), loaded(app));
        click(app, R.id.titlebar_btn_back);

        click(app, R.id.fragment_settings_btn_about);
        String version = ((TextView) app.findViewById(R.id.fragment_settings_submenu_lbl_version)).getText().toString();
        // The label must equal both the package's versionName and Version.currentVersion(), so
        // those two sources have to agree.
        assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName, version);
        assertEquals(Version.currentVersion().toString(), version);
        click(app, R.id.fragment_settings_submenu_btn_copyrights);
        WebView copyrights = app.findViewById(R.id.fragment_settings_copyrights_container);
        assertEquals("file:///android_asset/copyrights.html", shadowOf(copyrights).getLastLoadedUrl());
        app.getAssets().open("copyrights.html").close();
        click(app, R.id.titlebar_btn_back);
        click(app, R.id.titlebar_btn_back);

        // a refused change puts the switch back: the membership ended at the stand-in meanwhile
        AppTestSupport.await(ApiManager.delMember(uuid, "3", "", AppConst.GCM_PROJECT_ID, PersistentManager.getRegId()));
        click(app, R.id.fragment_settings_btn_push_notification);
        Switch push = app.findViewById(R.id.fragment_settings_push_notification_switch);
        toggle(app, R.id.fragment_settings_push_notification_switch);
        // The switch shows the new state at once, before any reply. The wait below needs it to go
        // back unchecked after the refusal, with the stored flag still false.
        assertTrue(push.isChecked());
        until(() -> !push.isChecked());
        assertFalse(PersistentManager.isPushNotificationEnabled());
    }

    @Test
    public void nonMemberSignsUpFromTheMenu() throws Exception {
        AppTestSupport.startBackend();
        AppActivity_ app = start();
        click(app, R.id.header_btn_help);
        click(app, R.id.fragment_settings_btn_signup);
        // The registration page is a WebViewFragment named "register".
        assertEquals("register", ((WebViewFragment) current(app)).getName());
        assertEquals(BrowserManager.getURLForRegister(), loaded(app));
    }

    @Test
    public void switchesOpenedOfflineKeepTheStoredFlags() throws Exception {
        AppTestSupport.startBackend();
        AppActivity_ app = start();
        // Both flags are stored as true before the switches open, so the screens must start from
        // these stored values.
        PersistentManager.setPushNotificationEnabled(true);
        PersistentManager.setSleepModeEnabled(true);
        // The AutoCloseable is closed when the block exits, even if an assertion inside fails.
        try (AutoCloseable offline = AppTestSupport.offline()) {
            click(app, R.id.header_btn_help);
            click(app, R.id.fragment_settings_btn_push_notification);
            Switch push = app.findViewById(R.id.fragment_settings_push_notification_switch);
            assertTrue(push.isChecked());
            toggle(app, R.id.fragment_settings_push_notification_switch);
            // Asserted right after the click: offline, the switch stays checked.
            assertTrue(push.isChecked());
            click(app, R.id.titlebar_btn_back);
            click(app, R.id.fragment_settings_btn_sleep_mode);
            Switch sleep = app.findViewById(R.id.fragment_settings_sleep_mode_switch);
            assertTrue(sleep.isChecked());
            toggle(app, R.id.fragment_settings_sleep_mode_switch);
            assertTrue(sleep.isChecked());
        }
        // Checked after the offline block, so neither failed toggle changed the stored flags.
        assertTrue(PersistentManager.isPushNotificationEnabled() && PersistentManager.isSleepModeEnabled());
    }

    /**
     * Asserts the switch is shown first, so a click on a hidden switch fails the test instead of
     * passing quietly.
     */
    private static void toggle(AppActivity_ app, int id) {
        Switch view = app.findViewById(id);
        assertTrue(view.isShown());
        view.performClick(); // the request goes out at once; its answer waits for the looper
    }

    /**
     * Casts the current fragment to WebViewFragment, so it fails if another screen is in front.
     */
    private static String loaded(AppActivity_ app) {
        return shadowOf(((WebViewFragment) current(app)).getWebView()).getLastLoadedUrl();
    }
}
