/*
 * Walks the figure sync screen through its panels by checking which one is visible after each tap:
 * initial, how-to, sync, playback and alert. A heard sync leads from Start to playback of the
 * scene's stream. A resync shows the HUD and then returns to playback, while a resync with the
 * network off drops the HUD and shows the alert at once. The last tap, on the main top button,
 * finishes the activity.
 */
package jp.co.syrodex.secondscreen.ui.activity.events.figure;

import static org.junit.Assert.assertEquals;
import static jp.co.syrodex.secondscreen.AppTestSupport.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import jp.co.syrodex.secondscreen.AppConst;
import jp.co.syrodex.secondscreen.AppTestSupport;
import jp.co.syrodex.secondscreen.R;
import jp.co.syrodex.secondscreen.SyncFixture;
import jp.co.syrodex.secondscreen.manager.core.ContextManager;

/** The older figure event (started from its manifest entry): synced with the TV's audio, the synced scene's stream. */
@RunWith(RobolectricTestRunner.class)
public class FigureSyncActivityTest {
    /**
     * Kept in a field so the helpers shown, click and stream can reach the activity.
     */
    private FigureSyncActivity_ activity;

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void syncPlaysTheSyncedScenesStream() throws Exception {
        AppTestSupport.startBackend();
        SyncFixture.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity = Robolectric.buildActivity(FigureSyncActivity_.class).setup().get();
        // The splash fades into the main view over a second once the data is in.
        waitFor(() -> activity.findViewById(R.id.activity_figuresync_main).isShown());
        // The extra 1500 ms lets the fade finish before the initial panel's visibility is read.
        AppTestSupport.idleFor(1500);
        assertTrue(shown(R.id.activity_figuresync_initial));
        click(R.id.figuresync_btn_howto);
        assertTrue(shown(R.id.activity_figuresync_howto));
        click(R.id.figuresync_btn_close_howto);

        // hear(true) is called again before each Start or resync, so every listening round has
        // matching audio to find.
        SyncFixture.hear(true);
        click(R.id.figuresync_btn_start);
        assertTrue(shown(R.id.activity_figuresync_sync));
        waitFor(() -> shown(R.id.activity_figuresync_playback));
        // The expected stream is the endpoint, then the figure movie path, then the synced content
        // id with a .m3u8 suffix.
        assertEquals(AppConst.API_ENDPOINT + "tmc/movie/figure/" + SyncFixture.CONTENT_ID + ".m3u8", stream());

        SyncFixture.hear(true);
        click(R.id.figuresync_btn_footer_resync);
        // The HUD is checked right after the click, before idling lets the resync finish.
        assertTrue(ContextManager.isHUDVisible(activity));
        waitFor(() -> !ContextManager.isHUDVisible(activity) && shown(R.id.activity_figuresync_playback));

        click(R.id.figuresync_btn_footer_top);
        assertTrue(shown(R.id.activity_figuresync_initial));

        // Offline, a resync fails at once: the HUD goes and the alert shows.
        SyncFixture.hear(true);
        click(R.id.figuresync_btn_start);
        waitFor(() -> shown(R.id.activity_figuresync_playback));
        // try-with-resources closes offline(), so the network is back before the alert is closed.
        try (AutoCloseable offline = AppTestSupport.offline()) {
            click(R.id.figuresync_btn_footer_resync);
            assertTrue(!ContextManager.isHUDVisible(activity) && shown(R.id.activity_figuresync_alert));
        }
        click(R.id.figuresync_btn_close_alert);
        assertTrue(shown(R.id.activity_figuresync_initial));
        click(R.id.figuresync_btn_main_top);
        assertTrue(activity.isFinishing());
    }

    /** The stream the player view's player holds (the ExoPlayer stand-in names it). */
    private String stream() {
        // The player view's first child is a TextView whose text holds the stream URL in
        // parentheses; the text between the first '(' and the first ')' is returned, so "player
        // (u)" gives "u".
        String label = ((TextView) ((ViewGroup) activity.findViewById(R.id.activity_figuresync_player)).getChildAt(0)).getText().toString();
        return label.substring(label.indexOf('(') + 1, label.indexOf(')'));
    }

    private boolean shown(int id) {
        // Only VISIBLE counts as shown; INVISIBLE and GONE both read as hidden.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idles after each click so posted work runs before the next assertion.
        AppTestSupport.idle();
    }
}
