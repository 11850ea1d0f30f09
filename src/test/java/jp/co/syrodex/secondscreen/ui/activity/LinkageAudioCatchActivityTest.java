/*
 * Drives the linkage audio-catch screen the way a web page would. An AppActivity_ shows a web
 * page, the page's web view client is handed the command URL, and the intent that starts is built
 * into a LinkageAudioCatchActivity_. Each test ends the catch, either with a heard sync or with
 * Cancel, then resumes the paused app and checks which URL the page loaded last. In setUp the
 * backend and sync fixture start before a member is registered, and the microphone permission is
 * granted so the catch can record.
 */
package jp.co.syrodex.secondscreen.ui.activity;

import static org.junit.Assert.assertEquals;
import static jp.co.syrodex.secondscreen.AppTestSupport.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.webkit.WebView;

import java.util.Map;

import jp.co.syrodex.secondscreen.manager.core.CommandManager;
import jp.co.syrodex.secondscreen.AppConst;
import jp.co.syrodex.secondscreen.AppTestSupport;
import jp.co.syrodex.secondscreen.R;
import jp.co.syrodex.secondscreen.SyncFixture;
import jp.co.syrodex.secondscreen.manager.core.ContextManager;
import jp.co.syrodex.secondscreen.manager.network.ApiManager;
import jp.co.syrodex.secondscreen.manager.ui.BrowserManager;
import jp.co.syrodex.secondscreen.ui.fragment.webview.WebViewFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

/** The linkage catch a web page opens with command/audiocatch/linkage, and the page it leads back to. */
@RunWith(RobolectricTestRunner.class)
public class LinkageAudioCatchActivityTest {
    /**
     * The prev and next query values are the page paths the assertions expect back: prev after a
     * cancel, next after a successful catch.
     */
    private static final String COMMAND = CommandManager.SCHEME + "://command/audiocatch/linkage/?action=open&prev=tmc/webLinkage/top&next=tmc/webLinkage/result";
    /**
     * Set by openFromPage and resumed by each test after the catcher finishes, so the page sees
     * the return to it.
     */
    private ActivityController<AppActivity_> app;
    private WebView page;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startBackend();
        SyncFixture.start();
        AppTestSupport.registerMember();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDown() {
        // Removes any audio source left on the shadow recorder so the next test does not start
        // with this test's sound.
        ShadowAudioRecord.clearSource();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void catchLeadsThePageToTheResultOfNext() throws Exception {
        // The on-air data is read first because the expected result URL carries the linkage sound
        // id when the reply has a linkage_sound_catch entry, and null when it does not.
        Map<String, Object> onAir = (Map<String, Object>) ApiManager.getData(AppTestSupport.await(ApiManager.getOnAir()));
        Map<String, String> linkage = (Map<String, String>) onAir.get("linkage_sound_catch");
        SyncFixture.hear(true);
        LinkageAudioCatchActivity_ catcher = openFromPage();
        // The catcher finishes by itself once the sync is heard; app is resumed only after that,
        // so the page can load the result URL.
        waitFor(catcher::isFinishing);
        app.resume();
        AppTestSupport.idle();
        assertEquals(BrowserManager.getURLForSoundLinkageResult("tmc/webLinkage/result", false,
                linkage == null ? null : linkage.get("sound_linkage_id")), shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void cancelLeadsThePageToPrev() throws Exception {
        LinkageAudioCatchActivity_ catcher = openFromPage();
        catcher.findViewById(R.id.activity_linkage_audio_catch_btn_cancel).performClick();
        AppTestSupport.idle();
        assertTrue(catcher.isFinishing());
        app.resume();
        AppTestSupport.idle();
        assertEquals(BrowserManager.getURLForSoundLinkageTop("tmc/webLinkage/top"), shadowOf(page).getLastLoadedUrl());
        // A cancel must also leave no QR success URL set.
        assertEquals(null, ContextManager.qrSuccessUrl);
    }

    /** A page in the app's web view follows a link to the command; the activity it starts is built while the app waits behind it. */
    private LinkageAudioCatchActivity_ openFromPage() throws Exception {
        app = Robolectric.buildActivity(AppActivity_.class).setup();
        // Waits for the HUD to hide so start-up loading is over before the page is shown.
        waitFor(() -> !ContextManager.isHUDVisible(app.get()));
        app.get().showWebViewFragment(AppConst.API_ENDPOINT + "tmc/webLinkage/top", null, null);
        AppTestSupport.idle();
        page = ((WebViewFragment) app.get().getFragmentManager().findFragmentById(R.id.activity_app_container)).getWebView();
        shadowOf(app.get()).clearNextStartedActivities(); // Top's once-a-day catch alert
        // true means the app takes the command instead of loading it as a page; the intent it
        // started is read next.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, COMMAND));
        Intent intent = shadowOf(app.get()).getNextStartedActivity();
        // Pausing app matches it going behind the new activity, so the later resume() in each test
        // is a real return to the page.
        app.pause();
        return Robolectric.buildActivity(LinkageAudioCatchActivity_.class, intent).setup().get();
    }
}
