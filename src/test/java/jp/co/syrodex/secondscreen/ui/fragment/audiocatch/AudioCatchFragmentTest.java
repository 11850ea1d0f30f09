/*
 * Drives the audio catch tab of AppActivity_ through its Start button and reads the fragment that
 * ends up in the app container. A heard sync leads to AudioCatchResultFragment holding the on-air
 * programme's name, miles and linkage flag. A second catch of the same programme is reported as a
 * duplicate: on the result page when the on-air data has a linkage entry, and in a dialog
 * otherwise. Unrelated audio ends in a time-out dialog, with Start enabled again. Dialogs are
 * separate activities, so waitForDialog reads them from the next started intent.
 */
package jp.co.syrodex.secondscreen.ui.fragment.audiocatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static jp.co.syrodex.secondscreen.AppTestSupport.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.Map;

import jp.co.syrodex.secondscreen.AppTestSupport;
import jp.co.syrodex.secondscreen.R;
import jp.co.syrodex.secondscreen.SyncFixture;
import jp.co.syrodex.secondscreen.manager.core.ContextManager;
import jp.co.syrodex.secondscreen.manager.core.PersistentManager;
import jp.co.syrodex.secondscreen.manager.network.ApiManager;
import jp.co.syrodex.secondscreen.ui.activity.AppActivity_;

import com.pelnono.dialog.CustomDialog;
import com.pelnono.dialog.CustomDialogInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

/** Footer tab 2: the catch of the TV's audio through the sync SDK, against the sync and backend stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AudioCatchFragmentTest {
    /**
     * Built inside each test, after the member setup that test needs.
     */
    private AppActivity_ activity;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startBackend();
        SyncFixture.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void referenceAudioShowsTheOnAirProgrammeAndAddsItsMilesOnce() throws Exception {
        AppTestSupport.registerMember();
        AppTestSupport.signUp();
        Map<String, Object> onAir = (Map<String, Object>) ApiManager.getData(AppTestSupport.await(ApiManager.getOnAir()));
        // Whether the on-air reply has a linkage_sound_catch entry decides both the expected
        // isLinkage and, below, how the duplicate is reported.
        boolean linkage = onAir.containsKey("linkage_sound_catch");
        SyncFixture.hear(true);
        activity = Robolectric.buildActivity(AppActivity_.class).setup().get();
        startCatch();
        waitFor(() -> current() instanceof AudioCatchResultFragment);
        AudioCatchResultFragment result = (AudioCatchResultFragment) current();
        assertEquals(onAir.get("program_name"), result.mProgramName);
        assertEquals(onAir.get("mile"), result.mMile);
        assertEquals(linkage, result.isLinkage);
        assertFalse(result.isDuplicate);

        // A second catch of the same programme: its miles are already granted.
        AppTestSupport.idleFor(500);
        SyncFixture.hear(true);
        startCatch();
        // A linkage catch still opens the result page and marks it a duplicate; without linkage
        // the duplicate comes as the dialog's message.
        if (linkage) {
            waitFor(() -> current() instanceof AudioCatchResultFragment);
            assertTrue(((AudioCatchResultFragment) current()).isDuplicate);
        } else {
            assertEquals("この番組は既に視聴マイル付与済みです", waitForDialog().getMsg());
        }
    }

    @Test
    public void linkageResultsPopupClosesOnItsCloseButton() throws Exception {
        AppTestSupport.registerMember();
        activity = Robolectric.buildActivity(AppActivity_.class).setup().get();
        // Calls the result screen directly with fixed values, so no catch or backend reply is
        // involved; with these arguments the popup starts visible.
        activity.showAudioCatchResult(true, "e1", "20260101", "番組", null, "10", true, "1", false);
        AppTestSupport.idle();
        AudioCatchResultFragment result = (AudioCatchResultFragment) current();
        assertEquals(View.VISIBLE, result.mPopup.getVisibility());
        activity.findViewById(R.id.fragment_audio_catch_result_popup_close).performClick();
        // No idle is run before this check, so the close button must hide the popup right away in
        // its click handler.
        assertEquals(View.GONE, result.mPopup.getVisibility());
    }

    @Test
    public void unrelatedAudioEndsInTheTimeOutDialog() throws Exception {
        AppTestSupport.registerMember();
        SyncFixture.hear(false);
        activity = Robolectric.buildActivity(AppActivity_.class).setup().get();
        startCatch();
        assertTrue(waitForDialog().getMsg().startsWith("現在放送中の番組を音声キャッチできません"));
        // Start is enabled again after the time-out, so another catch can be started.
        assertTrue(activity.findViewById(R.id.fragment_audio_catch_btn_start).isEnabled());
    }

    private CustomDialogInfo waitForDialog() throws InterruptedException {
        // Polls until some activity has been started, checks that it is CustomDialog, and returns
        // the info passed in its extras under BUNDLE_KEY.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent dialog = shadowOf(activity).getNextStartedActivity();
        assertEquals(CustomDialog.class.getName(), dialog.getComponent().getClassName());
        return dialog.getParcelableExtra(CustomDialogInfo.BUNDLE_KEY);
    }

    /** Opens tab 2 from the footer and taps Start. */
    private void startCatch() throws InterruptedException {
        // Waits for the HUD to hide so the footer tap is not made while loading.
        waitFor(() -> !ContextManager.isHUDVisible(activity));
        activity.findViewById(R.id.footer_btn_audio_catch).performClick();
        AppTestSupport.idle();
        // If this fails, the message names the fragment actually shown.
        assertTrue(String.valueOf(current()), current() instanceof AudioCatchFragment);
        shadowOf(activity).clearNextStartedActivities(); // Top's once-a-day catch alert
        // Started activities were cleared just before this tap, so any intent seen later comes
        // from the catch.
        activity.findViewById(R.id.fragment_audio_catch_btn_start).performClick();
        AppTestSupport.idle();
    }

    private Fragment current() {
        return activity.getFragmentManager().findFragmentById(R.id.activity_app_container);
    }
}
