package jp.co.syrodex.secondscreen.ui.fragment.webview;

import static jp.co.syrodex.secondscreen.ui.activity.AppActivityTest.click;
import static jp.co.syrodex.secondscreen.ui.activity.AppActivityTest.current;
import static jp.co.syrodex.secondscreen.ui.activity.AppActivityTest.start;
import static jp.co.syrodex.secondscreen.ui.activity.AppActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import jp.co.syrodex.secondscreen.AppConst;
import jp.co.syrodex.secondscreen.AppTestSupport;
import jp.co.syrodex.secondscreen.R;
import jp.co.syrodex.secondscreen.manager.core.CommandManager;
import jp.co.syrodex.secondscreen.manager.core.PersistentManager;
import jp.co.syrodex.secondscreen.manager.network.ApiManager;
import jp.co.syrodex.secondscreen.manager.ui.BrowserManager;
import jp.co.syrodex.secondscreen.ui.activity.AppActivity_;
import jp.co.syrodex.secondscreen.ui.fragment.settings.quit.QuitPage1Fragment;

/** The help page (header help, then help in the menu), the app-scheme links a page follows, and the Google sign-up. */
@RunWith(RobolectricTestRunner.class)
public class WebViewFragmentTest {

    @Test
    public void pageLinksUnderTheAppSchemeAct() throws Exception {
        AppTestSupport.startBackend();
        AppTestSupport.registerMember();
        AppActivity_ app = start();
        WebView help = openHelp(app);
        assertEquals(BrowserManager.getURLForHelp(), shadowOf(help).getLastLoadedUrl());

        // CommandManager's open/web: another page of the stand-in in a new web screen
        String page = AppConst.API_ENDPOINT + "tmc/webSupport/faq";
        follow(help, "open/web?url=" + page);
        assertEquals(page, shadowOf(((WebViewFragment) current(app)).getWebView()).getLastLoadedUrl());

        click(app, R.id.titlebar_btn_back);
        follow(((WebViewFragment) current(app)).getWebView(), "quit");
        assertTrue(current(app) instanceof QuitPage1Fragment);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void signUpThroughGoogleMakesAMileMember() throws Exception {
        AppTestSupport.startBackend();
        String uuid = AppTestSupport.registerMember();
        AppActivity_ app = start();
        until(() -> app.findViewById(R.id.header_view_non_member).isShown());
        click(app, R.id.header_btn_signup);
        WebView page = ((WebViewFragment) current(app)).getWebView();
        assertEquals(BrowserManager.getURLForRegister(), shadowOf(page).getLastLoadedUrl());

        // the sign-in is cancelled: the page is told so
        follow(page, "command/oauth/google/");
        ShadowActivity.IntentForResult signIn = shadowOf(app).getNextStartedActivityForResult();
        shadowOf(app).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        AppTestSupport.idle();
        assertTrue(load(page).endsWith("&status=1&res="));

        // signed in: the page gets the account, the member page signs it up, mile_update shows the miles
        follow(page, "command/oauth/google/");
        signIn = shadowOf(app).getNextStartedActivityForResult();
        shadowOf(app).receiveResult(signIn.intent, Activity.RESULT_OK, signIn.intent);
        AppTestSupport.idle();
        assertEquals(AppConst.API_SECURE_ENDPOINT + "tmc/webMember/googleAuthAction?uuid=" + uuid + "&confirmKey="
                + PersistentManager.getConfirmKey() + "&status=0&res=" + signIn.intent.getStringExtra("googleSignInAccountId"), load(page));
        Map<String, String> onAir = (Map<String, String>) ApiManager.getData(AppTestSupport.await(ApiManager.getOnAir()));
        AppTestSupport.await(ApiManager.addMile(uuid, onAir.get("event_id"), onAir.get("onair_date"), onAir.get("mile")));
        follow(page, "mile_update");
        TextView mile = app.findViewById(R.id.header_txt_mile);
        until(() -> app.findViewById(R.id.header_view_member).isShown() && mile.getText().toString().equals(onAir.get("mile")));
    }

    /** Loads the page's last URL from the stand-in, as the web view would; returns the URL. */
    private static String load(WebView page) throws Exception {
        String url = shadowOf(page).getLastLoadedUrl();
        AppTestSupport.load(url);
        return url;
    }

    /** From the header's help button to the help entry of the settings menu. */
    public static WebView openHelp(AppActivity_ app) throws Exception {
        click(app, R.id.header_btn_help);
        click(app, R.id.fragment_settings_btn_help);
        return ((WebViewFragment) current(app)).getWebView();
    }

    /** The page follows a link to scheme://path; only an intercepted one stays on this page. */
    public static void follow(WebView page, String path) throws Exception {
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, CommandManager.SCHEME + "://" + path));
        AppTestSupport.idle();
    }
}
