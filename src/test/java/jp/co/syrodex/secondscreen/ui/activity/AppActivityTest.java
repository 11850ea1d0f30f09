/*
 * Exercises the main shell's header and its Back handling, against a backend started before each
 * test. The static helpers are public so other tests can reuse them: start builds the shell and
 * waits out its HUD, click taps a shown view and then advances 600 ms, current reads the fragment
 * in the container, and until polls a condition while running the main looper. The member test
 * registers, signs up and earns miles through ApiManager before the shell opens, so the header
 * shows the member view with the mile total.
 */
package jp.co.syrodex.secondscreen.ui.activity;

import static jp.co.syrodex.secondscreen.AppTestSupport.await;
import static jp.co.syrodex.secondscreen.AppTestSupport.idle;
import static jp.co.syrodex.secondscreen.AppTestSupport.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.syrodex.secondscreen.AppTestSupport;
import jp.co.syrodex.secondscreen.R;
import jp.co.syrodex.secondscreen.manager.core.ContextManager;
import jp.co.syrodex.secondscreen.manager.network.ApiManager;
import jp.co.syrodex.secondscreen.manager.ui.BrowserManager;
import jp.co.syrodex.secondscreen.ui.fragment.settings.SettingsMenuFragment;
import jp.co.syrodex.secondscreen.ui.fragment.webview.WebViewFragment;

/** The main shell: its header, and Back after the screen on top has gone. */
@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    @Before
    public void backend() throws Exception {
        AppTestSupport.startBackend();
    }

    @Test
    public void memberSeesMilesExchangeGoesToItsTopAndHelpOpensSettings() throws Exception {
        String uuid = AppTestSupport.registerMember();
        AppTestSupport.signUp();
        Map<String, String> onAir = (Map<String, String>) ApiManager.getData(await(ApiManager.getOnAir()));
        // Miles are credited before start, so the header's first load already reads them.
        await(ApiManager.addMile(uuid, onAir.get("event_id"), onAir.get("onair_date"), onAir.get("mile")));
        AppActivity_ app = start();
        until(() -> app.findViewById(R.id.header_view_member).isShown());
        // With one credited programme, the displayed total equals that programme's mile value.
        assertEquals(onAir.get("mile"), ((TextView) app.findViewById(R.id.header_txt_mile)).getText().toString());

        click(app, R.id.header_btn_exchange);
        WebViewFragment exchange = (WebViewFragment) current(app);
        WebView page = exchange.getWebView();
        assertEquals(BrowserManager.getURLForExchange(), shadowOf(page).getLastLoadedUrl());
        assertTrue(app.findViewById(R.id.header_btn_exchange).isSelected());
        // Moves the exchange page off its top, so the second tap below has to bring the top URL
        // back.
        page.loadUrl(BrowserManager.getURLForExchange() + "&page=2");
        click(app, R.id.header_btn_exchange);
        // A second tap on the selected exchange button keeps the same fragment and reloads its
        // start URL instead of stacking a new screen.
        assertSame(exchange, current(app));
        assertEquals(BrowserManager.getURLForExchange(), shadowOf(page).getLastLoadedUrl());

        click(app, R.id.header_btn_help);
        assertTrue(current(app) instanceof SettingsMenuFragment);
    }

    @Test
    public void nonMemberSignsUpFromTheHeader() throws Exception {
        // No member is registered in this test, so the header shows the non-member view.
        AppActivity_ app = start();
        assertTrue(app.findViewById(R.id.header_view_non_member).isShown());
        click(app, R.id.header_btn_signup);
        WebViewFragment signup = (WebViewFragment) current(app);
        // Sign-up opens as a WebViewFragment named "register" that loads the register URL, with
        // its header button marked selected.
        assertEquals("register", signup.getName());
        assertEquals(BrowserManager.getURLForRegister(), shadowOf(signup.getWebView()).getLastLoadedUrl());
        assertTrue(app.findViewById(R.id.header_btn_signup).isSelected());
    }

    /** Settings, then help; the help page's title-bar back pops it, and Back then acts on the menu below. */
    @Test
    public void backAfterAPopActsOnTheScreenBelow() throws Exception {
        AppTestSupport.registerMember();
        AppActivity_ app = start();
        click(app, R.id.header_btn_help);
        click(app, R.id.fragment_settings_btn_help);
        click(app, R.id.titlebar_btn_back);
        app.onBackPressed();
        // Idling lets the back handling finish before the container is read.
        idle();
        assertTrue(current(app) instanceof SettingsMenuFragment);
    }

    /** The shell as MainActivity opens it, once Top has loaded (taps are ignored while its HUD shows). */
    public static AppActivity_ start() throws InterruptedException {
        AppActivity_ app = Robolectric.buildActivity(AppActivity_.class).setup().get();
        until(() -> !ContextManager.isHUDVisible(app));
        return app;
    }

    /** A tap as the user makes it, then the time the shell's tap throttle (500 ms) needs. */
    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // Reports the resource entry name when the view is missing or hidden, instead of failing
        // with a bare message.
        assertTrue("not shown: " + activity.getResources().getResourceEntryName(id), view != null && view.isShown());
        view.performClick();
        // 600 ms clears the throttle, so a following tap is not swallowed.
        idleFor(600);
    }

    public static Fragment current(Activity activity) {
        // Looks the fragment up in the platform FragmentManager, not the support-library one.
        return activity.getFragmentManager().findFragmentById(R.id.activity_app_container);
    }

    /** Runs the main looper while the stand-in answers, until the condition holds. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 10 ms, roughly 5 s, after which the final check fails with "timed
        // out".
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
