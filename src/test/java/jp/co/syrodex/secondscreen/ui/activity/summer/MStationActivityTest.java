/*
 * Opens the summer M station game from a web page's command URL, lets it hear a synced track, and
 * checks its timed scenes and its shake count against the accelerometer. The app shows a web page,
 * the page's web view client turns the command into an activity intent, and that intent builds
 * MStationActivity_. Once the game has loaded, 30 s of idle time brings on the special scene, and
 * ten alternating shakes are sent. Another 30 s ends the track, with the prize page loaded in the
 * result web view.
 */
package jp.co.syrodex.secondscreen.ui.activity.summer;

import static org.junit.Assert.assertEquals;
import static jp.co.syrodex.secondscreen.AppTestSupport.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.webkit.WebView;


import jp.co.syrodex.secondscreen.manager.core.CommandManager;
import jp.co.syrodex.secondscreen.AppConst;
import jp.co.syrodex.secondscreen.AppTestSupport;
import jp.co.syrodex.secondscreen.R;
import jp.co.syrodex.secondscreen.SyncFixture;
import jp.co.syrodex.secondscreen.manager.core.ContextManager;
import jp.co.syrodex.secondscreen.ui.activity.AppActivity_;
import jp.co.syrodex.secondscreen.ui.fragment.webview.WebViewFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSensor;

/** The M station game a web page opens with open/2016_summer/mstation, synced with the TV's audio. */
@RunWith(RobolectricTestRunner.class)
public class MStationActivityTest {

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void syncShowsTheTracksSceneAndTenShakesWinThePrize() throws Exception {
        AppTestSupport.startBackend();
        SyncFixture.start();
        AppTestSupport.registerMember();
        // An accelerometer is added to the shadow sensor manager so the game finds one to register
        // with, and events can be sent to its listeners.
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        // hear is set before the app starts so the game's first listen already finds the track.
        SyncFixture.hear(true);

        AppActivity_ app = Robolectric.buildActivity(AppActivity_.class).setup().get();
        waitFor(() -> !ContextManager.isHUDVisible(app));
        app.showWebViewFragment(AppConst.API_ENDPOINT + "tmc/webSummerFesta/top", null, null);
        AppTestSupport.idle();
        WebView page = ((WebViewFragment) app.getFragmentManager().findFragmentById(R.id.activity_app_container)).getWebView();
        shadowOf(app).clearNextStartedActivities(); // Top's once-a-day catch alert
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, CommandManager.SCHEME + "://open/2016_summer/mstation"));
        Intent intent = shadowOf(app).getNextStartedActivity();
        MStationActivity game = Robolectric.buildActivity(MStationActivity_.class, intent).setup().get();

        waitFor(() -> game.mLoadSuccessView.getVisibility() == View.VISIBLE);
        // The track's second scene starts 30 s in: within 30 s of the sync it is on, and the accelerometer is heard.
        AppTestSupport.idleFor(30000);
        assertEquals(View.VISIBLE, game.mGameSpecialView.getVisibility());
        // Ten events swing x between +8 and -8, with 9.8 on z: i = 0 gives 8, i = 1 gives -8, and
        // so on, so each event reverses the direction.
        for (int i = 0; i < 10; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[] {i % 2 == 0 ? 8f : -8f, 0f, 9.8f}).build());
        }
        // At the end of the track (60 s) the scene is over and the result is the prize page.
        AppTestSupport.idleFor(30000);
        // After the second 30 s the special view must be GONE, not just invisible.
        assertEquals(View.GONE, game.mGameSpecialView.getVisibility());
        assertEquals(AppConst.API_ENDPOINT + "tmc/webSummerFesta/prizeAction", shadowOf(game.mResultWebView).getLastLoadedUrl());
    }
}
