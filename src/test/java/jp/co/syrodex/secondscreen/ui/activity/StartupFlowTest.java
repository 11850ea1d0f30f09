/*
 * Runs the app from its launcher activity. MainActivity_ waits and then starts either the startup
 * activity or the app, and which one it starts depends on whether a confirm key is stored. The
 * first test fills in the profile, confirms, waits until registration stores a confirm key and
 * shows the tutorial, then skips to the app. The second leaves the year of birth empty, and the
 * third stores a key first. startup() is the shared first part: it launches, checks the startup
 * activity was chosen, and moves past the disclaimers page.
 */
package jp.co.syrodex.secondscreen.ui.activity;

import static jp.co.syrodex.secondscreen.AppTestSupport.idle;
import static jp.co.syrodex.secondscreen.AppTestSupport.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Spinner;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import jp.co.syrodex.secondscreen.AppTestSupport;
import jp.co.syrodex.secondscreen.R;
import jp.co.syrodex.secondscreen.manager.core.PersistentManager;

/** The first launch through the startup screens to the app, and a second launch. */
@RunWith(RobolectricTestRunner.class)
public class StartupFlowTest {

    /**
     * The backend starts once for the whole class, so all three tests share it.
     */
    @BeforeClass
    public static void startBackend() throws Exception {
        AppTestSupport.startBackend();
    }

    /** Launches MainActivity_ and returns the intent it starts after its delay. */
    private static Intent launch() {
        Activity main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        // 600 ms of idle time covers the launcher's delay before it starts the next activity.
        idleFor(600);
        return shadowOf(main).getNextStartedActivity();
    }

    private static Activity startup() {
        Intent next = launch();
        assertEquals(StartupActivity_.class.getName(), next.getComponent().getClassName());
        // Builds the startup activity from the intent the launcher sent, so any extras in it come
        // through.
        Activity startup = Robolectric.buildActivity(StartupActivity_.class, next).setup().get();
        idle();
        click(startup, R.id.fragment_startup_disclaimers_btn_next);
        return startup;
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    @Test
    public void firstLaunchRegistersThroughTheProfileAndTutorialToTheApp() throws Exception {
        Activity startup = startup();
        click(startup, R.id.profile_edit_gender_woman);
        ((Spinner) startup.findViewById(R.id.profile_edit_year_of_birth_spinner)).setSelection(50);
        ((Spinner) startup.findViewById(R.id.profile_edit_address_spinner)).setSelection(27);
        idle();
        click(startup, R.id.profile_edit_submit_button);
        // Index 27 of the address spinner must produce this prefecture label on the confirmation
        // page.
        assertEquals("大阪府", ((android.widget.TextView) startup.findViewById(
                R.id.fragment_startup_profile_confirmation_lbl_prefecture)).getText().toString());

        click(startup, R.id.fragment_startup_profile_confirmation_btn_yes);
        // Registration answers asynchronously; this polls up to 200 times at 10 ms, about 2 s,
        // until the tutorial's Skip button exists.
        for (int i = 0; i < 200 && startup.findViewById(R.id.fragment_startup_tutorial_btn_skip) == null; i++) {
            Thread.sleep(10);
            idle();
        }
        // A non-empty confirm key shows that registration stored its result.
        assertFalse(PersistentManager.getConfirmKey().isEmpty());

        click(startup, R.id.fragment_startup_tutorial_btn_skip);
        // 2500 ms covers the delay after Skip before the app activity is started.
        idleFor(2500);
        Intent app = shadowOf(startup).getNextStartedActivity();
        assertNotNull(app);
        assertEquals(AppActivity_.class.getName(), app.getComponent().getClassName());
    }

    @Test
    public void profileWithAFieldLeftEmptyShowsTheMessageAndStays() {
        Activity startup = startup();
        // The year spinner is left unset, so submit shows the year-of-birth toast and the submit
        // button is still on screen.
        click(startup, R.id.profile_edit_gender_male);
        ((Spinner) startup.findViewById(R.id.profile_edit_address_spinner)).setSelection(13);
        idle();
        click(startup, R.id.profile_edit_submit_button);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("「生まれた年」を選択してください"));
        assertNotNull(startup.findViewById(R.id.profile_edit_submit_button));
    }

    @Test
    public void secondLaunchOpensTheAppDirectly() {
        // With a key already stored, launch goes straight to the app without the startup screens.
        PersistentManager.setConfirmKey("key");
        assertEquals(AppActivity_.class.getName(), launch().getComponent().getClassName());
    }
}
