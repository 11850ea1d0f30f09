/*
 * Runs the quit flow for a signed-up member, entered by following the quit link on the help page.
 * The member picks the last of three reasons, goes to page 2, submits, and reaches
 * QuitPage3Fragment. The test then checks that the local uuid and confirm key are cleared and that
 * the backend no longer returns a mile total for the old uuid. Finally, the next footer tap starts
 * StartupActivity_ and finishes the app activity.
 */
package jp.co.syrodex.secondscreen.ui.fragment.settings.quit;

import static jp.co.syrodex.secondscreen.ui.activity.AppActivityTest.click;
import static jp.co.syrodex.secondscreen.ui.activity.AppActivityTest.current;
import static jp.co.syrodex.secondscreen.ui.activity.AppActivityTest.start;
import static jp.co.syrodex.secondscreen.ui.activity.AppActivityTest.until;
import static jp.co.syrodex.secondscreen.ui.fragment.webview.WebViewFragmentTest.follow;
import static jp.co.syrodex.secondscreen.ui.fragment.webview.WebViewFragmentTest.openHelp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.syrodex.secondscreen.AppTestSupport;
import jp.co.syrodex.secondscreen.R;
import jp.co.syrodex.secondscreen.manager.core.PersistentManager;
import jp.co.syrodex.secondscreen.manager.network.ApiManager;
import jp.co.syrodex.secondscreen.ui.activity.AppActivity_;
import jp.co.syrodex.secondscreen.ui.activity.StartupActivity_;

/** Quit, from the help page's quit link: reason, confirmation, done; the app then starts afresh. */
@RunWith(RobolectricTestRunner.class)
public class QuitPage1FragmentTest {

    @Test
    public void quitEndsTheMembershipAndTheNextTapRestartsTheFirstRun() throws Exception {
        AppTestSupport.startBackend();
        String uuid = AppTestSupport.registerMember();
        AppTestSupport.signUp();
        AppActivity_ app = start();
        follow(openHelp(app), "quit");

        RadioGroup reasons = app.findViewById(R.id.fragment_settings_quit_page1_radio_area);
        // The reasons are added after the page opens, so the test waits for all three buttons.
        until(() -> reasons.getChildCount() == 3);
        assertEquals("その他", ((RadioButton) reasons.getChildAt(2)).getText().toString());
        // Next stays disabled until a reason is chosen.
        assertFalse(app.findViewById(R.id.fragment_settings_quit_page1_btn_next).isEnabled());
        reasons.getChildAt(2).performClick();
        click(app, R.id.fragment_settings_quit_page1_btn_next);
        click(app, R.id.fragment_settings_quit_page2_btn_submit);
        // Page 3 appears only after the submit is answered, hence the wait.
        until(() -> current(app) instanceof QuitPage3Fragment);

        assertNull(PersistentManager.getUuid());
        assertNull(PersistentManager.getConfirmKey());
        // The old uuid is still held in the local variable. A failed mile request for it shows the
        // membership ended at the server, not only on the device.
        assertFalse(ApiManager.isSuccess(AppTestSupport.await(ApiManager.getTotalMile(uuid))));
        // signed up through Google: page 3 offers no SNS
        assertFalse(app.findViewById(R.id.fragment_settings_quit_page3_sns_area).isShown());

        click(app, R.id.footer_btn_tv_guide);
        // The test taps the TV guide tab here.
        assertEquals(StartupActivity_.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(app.isFinishing());
    }
}
