/*
 * Runs the app from launch to the disaster push dialog under Robolectric, against a started test
 * backend and a freshly registered member. It waits until a registration id is stored, searches
 * the activities that Top started for the dialog's intent, and then builds two dialogs from that
 * one intent to check each button.
 */
package com.pelnono.dialog;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.syrodex.secondscreen.AppTestSupport;
import jp.co.syrodex.secondscreen.R;
import jp.co.syrodex.secondscreen.manager.core.PersistentManager;
import jp.co.syrodex.secondscreen.ui.activity.AppActivity_;

/** After an update across 2.3.0 Top offers disaster push; Yes registers it and stores the setting, No only closes. */
@RunWith(RobolectricTestRunner.class)
public class DisasterPushDialogTest {

    @Test
    public void updateAcross230OffersDisasterPushOnTop() throws Exception {
        AppTestSupport.startBackend();
        AppTestSupport.registerMember();
        // This is set before the activity is built, so the launch sees a stored version below
        // 2.3.0.
        PersistentManager.setLastAppVersion("2.2.0");
        AppActivity_ app = Robolectric.buildActivity(AppActivity_.class).setup().get();
        // Polls up to 500 times, with about five seconds of sleeps in total, until a registration
        // id is stored; the started activities are inspected only after that.
        for (int i = 0; i < 500 && PersistentManager.getRegId() == null; i++) {
            AppTestSupport.idle();
            Thread.sleep(10);
        }
        Intent offer = shadowOf(app).getNextStartedActivity();
        // Started activities are taken in order and any before the dialog are skipped; offer ends
        // as null if none of them is the dialog.
        while (offer != null && !DisasterPushDialog_.class.getName().equals(offer.getComponent().getClassName())) {
            offer = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull("no disaster push offer on Top", offer);

        // No is checked first because the Yes click stores the setting as enabled, and after that
        // the false assertion would prove nothing.
        DisasterPushDialog_ no = Robolectric.buildActivity(DisasterPushDialog_.class, offer).setup().get();
        no.findViewById(R.id.disaster_push_dialog_btn_no).performClick();
        assertTrue(no.isFinishing());
        assertFalse(PersistentManager.isDisasterPushNotificationEnabled());

        DisasterPushDialog_ yes = Robolectric.buildActivity(DisasterPushDialog_.class, offer).setup().get();
        yes.findViewById(R.id.disaster_push_dialog_btn_yes).performClick();
        // Unlike No, Yes is not expected to finish at once, so the main looper is run until the
        // dialog finishes or 500 rounds pass.
        for (int i = 0; i < 500 && !yes.isFinishing(); i++) {
            AppTestSupport.idle();
            Thread.sleep(10);
        }
        assertTrue(yes.isFinishing());
        assertTrue(PersistentManager.isDisasterPushNotificationEnabled());
    }
}
