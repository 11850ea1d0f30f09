/*
 * Checks the startup activity's fragment flow under a shadow whose Back pops the fragment back
 * stack before finishing. The first test goes through disclaimers, profile input and confirmation
 * and presses Back at each point. The second puts a new DisclaimersFragment in by hand and checks
 * that its Next button still leads to the profile input page. current reads whichever fragment
 * fills the startup container.
 */
package jp.co.syrodex.secondscreen.ui.activity;

import static jp.co.syrodex.secondscreen.AppTestSupport.idle;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

import jp.co.syrodex.secondscreen.R;
import jp.co.syrodex.secondscreen.ui.fragment.startup.DisclaimersFragment;
import jp.co.syrodex.secondscreen.ui.fragment.startup.ProfileInputFragment;

/** The first-run flow: the disclaimers page, and Back, where only the confirmation page goes back, to the input page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartupActivityTest.FrameworkBack.class)
public class StartupActivityTest {

    /** Back as the framework does it (Robolectric's own only finishes): pop the back stack, else leave. */
    @Implements(Activity.class)
    public static class FrameworkBack extends ShadowActivity {
        /**
         * The activity this shadow belongs to, injected by Robolectric so onBackPressed can reach
         * its fragment manager.
         */
        @RealObject Activity activity;

        @Implementation
        protected void onBackPressed() {
            // popBackStackImmediate returns false when the back stack is empty; only then does
            // Back finish the activity.
            if (!activity.getFragmentManager().popBackStackImmediate()) {
                activity.finish();
            }
        }
    }

    @Test
    public void backFromConfirmationLeavesTheInputPageWhereBackIsIgnored() {
        StartupActivity_ startup = Robolectric.buildActivity(StartupActivity_.class).setup().get();
        startup.findViewById(R.id.fragment_startup_disclaimers_btn_next).performClick();
        idle();
        // Gender, year of birth and address are each set before submit; StartupFlowTest shows that
        // a missing year keeps the form on screen.
        startup.findViewById(R.id.profile_edit_gender_male).performClick();
        ((Spinner) startup.findViewById(R.id.profile_edit_year_of_birth_spinner)).setSelection(50);
        ((Spinner) startup.findViewById(R.id.profile_edit_address_spinner)).setSelection(13);
        idle();

        startup.findViewById(R.id.profile_edit_submit_button).performClick();
        idle();
        // Back from the confirmation page must return to the input page.
        startup.onBackPressed();
        idle();
        assertTrue(current(startup) instanceof ProfileInputFragment);
        // A second Back, now on the input page, must leave the activity running.
        startup.onBackPressed();
        idle();
        assertFalse(startup.isFinishing());

        // The same path again, but this time the confirmation page is left through its No button;
        // Back afterwards must still leave the input page in place and the activity open.
        startup.findViewById(R.id.profile_edit_submit_button).performClick();
        idle();
        startup.findViewById(R.id.fragment_startup_profile_confirmation_btn_no).performClick();
        idle();
        startup.onBackPressed();
        idle();
        assertTrue(current(startup) instanceof ProfileInputFragment);
        assertFalse(startup.isFinishing());
    }

    @Test
    public void disclaimersFromItsFactoryShowsItsPageAndGoesOn() {
        StartupActivity_ startup = Robolectric.buildActivity(StartupActivity_.class).setup().get();
        // Replacing the container directly drops whatever the activity put there, so only the
        // fragment made by newInstance is tested.
        startup.getFragmentManager().beginTransaction()
                .replace(R.id.activity_startup_container, DisclaimersFragment.newInstance()).commit();
        idle();
        startup.findViewById(R.id.fragment_startup_disclaimers_btn_next).performClick();
        idle();
        assertTrue(current(startup) instanceof ProfileInputFragment);
    }

    private static Object current(Activity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.activity_startup_container);
    }
}
