package jp.co.syrodex.secondscreen.feature.event.figure2019;

import static org.junit.Assert.assertEquals;
import static jp.co.syrodex.secondscreen.AppTestSupport.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.SimpleMiddleware;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

import jp.co.syrodex.secondscreen.AppConst;
import jp.co.syrodex.secondscreen.AppTestSupport;
import jp.co.syrodex.secondscreen.EventScreens;
import jp.co.syrodex.secondscreen.R;
import jp.co.syrodex.secondscreen.SyncFixture;
import jp.co.syrodex.secondscreen.manager.core.ContextManager;

/** The 2019 figure event: synced with the TV's audio, the camera streams of the synced content. */
@RunWith(RobolectricTestRunner.class)
public class Figure2019SyncActivityTest {
    private ActivityController<Figure2019SyncActivity_> controller;
    private Figure2019SyncActivity_ activity;
    /** Counts the advertising ids the backend took (postAdId after each sync). */
    private final AtomicInteger adIds = new AtomicInteger();
    private final SimpleMiddleware recorder = new SimpleMiddleware() {
        @Override
        public void onResponseComplete(OnResponseCompleteDataOnRequestSentData data) {
            if (data.exception == null && data.request.getUri().getPath().endsWith("/postAdId")) {
                adIds.incrementAndGet();
            }
        }
    };

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
        System.clearProperty("secondscreen.backend.figure.live");
        AsyncHttpClient.getDefaultInstance().getMiddleware().remove(recorder);
    }

    @Test
    public void syncPlaysTheCameraStreamsOfTheSyncedContent() throws Exception {
        AppTestSupport.startBackend();
        SyncFixture.start();
        AsyncHttpClient.getDefaultInstance().insertMiddleware(recorder);
        Intent intent = EventScreens.open("command/2019_figure/msync/");
        controller = Robolectric.buildActivity(Figure2019SyncActivity_.class, intent).setup();
        activity = controller.get();
        // The splash fades into the main view over a second once the data is in.
        waitFor(() -> activity.findViewById(R.id.activity_figuresync_main).isShown());
        AppTestSupport.idleFor(1500);
        assertTrue(shown(R.id.activity_figuresync_initial));
        assertEquals("左", ((TextView) activity.findViewById(R.id.figuresync_txt_camera_2)).getText().toString());
        click(R.id.figuresync_btn_howto);
        assertTrue(shown(R.id.activity_figuresync_howto));
        click(R.id.figuresync_btn_close_howto);

        // Start asks for the microphone; granted, it syncs with what the TV plays.
        SyncFixture.hear(true);
        click(R.id.figuresync_btn_start);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {0});
        assertTrue(shown(R.id.activity_figuresync_sync));
        waitFor(() -> shown(R.id.activity_figuresync_playback));
        assertEquals(AppConst.API_ENDPOINT + "tmc/movie/figure/" + SyncFixture.CONTENT_ID + "_1.m3u8", stream());

        // Camera 3: the third camera's stream, played from the synced position (ahead of the TV by 7 s while it waits).
        click(R.id.figuresync_btn_camera_3);
        assertTrue(shown(R.id.activity_figuresync_wait));
        assertEquals(AppConst.API_ENDPOINT + "tmc/movie/figure/" + SyncFixture.CONTENT_ID + "_3.m3u8", stream());
        waitFor(() -> label().endsWith("playing"));
        int seconds = Integer.parseInt(label().replaceAll(".* at (\\d+) s.*", "$1"));
        assertTrue(label(), seconds >= 7 && seconds < 7 + 20);

        // Resync (from the footer, once playing again): its HUD is up while it listens again; leaving
        // the screen stops it.
        waitFor(() -> shown(R.id.activity_figuresync_playback));
        click(R.id.figuresync_btn_footer_resync);
        assertTrue(ContextManager.isHUDVisible(activity));
        waitFor(() -> adIds.get() >= 1);
        click(R.id.figuresync_btn_main_top);
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void liveDayCatchesTheAudioAndPlaysTheLiveStream() throws Exception {
        System.setProperty("secondscreen.backend.figure.live", "true");
        AppTestSupport.startBackend();
        SyncFixture.start();
        controller = Robolectric.buildActivity(Figure2019SyncActivity_.class, EventScreens.open("command/2019_figure/msync/")).setup();
        activity = controller.get();
        waitFor(() -> activity.findViewById(R.id.activity_figuresync_main).isShown());
        AppTestSupport.idleFor(1500);

        // Cancelled before its config is in, the catch stops: nothing plays after it.
        SyncFixture.hear(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.findViewById(R.id.figuresync_btn_start).performClick();
        click(R.id.figuresync_btn_cancel);
        for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            AppTestSupport.idleFor(20);
        }
        assertTrue(shown(R.id.activity_figuresync_initial));
        assertEquals("", label());

        // Start catches the TV's audio (no sync); the catch plays the live playlist under the live footer.
        SyncFixture.hear(true);
        click(R.id.figuresync_btn_start);
        waitFor(() -> shown(R.id.activity_figuresync_playback));
        assertTrue(shown(R.id.figuresync_footer_live));
        assertEquals(AppConst.API_ENDPOINT + "tmc/movie/figure/live.m3u8", stream());
        assertTrue(label(), label().endsWith("playing"));
        controller.pause().stop().destroy();
    }

    /** The stream the player view's player holds (the ExoPlayer stand-in names it). */
    private String stream() {
        return label().substring(label().indexOf('(') + 1, label().indexOf(')'));
    }

    private String label() {
        return ((TextView) ((ViewGroup) activity.findViewById(R.id.activity_figuresync_player)).getChildAt(0)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        AppTestSupport.idle();
    }
}
