/*
 * Startup screen that shows the disclaimers in a WebView and moves on to profile input when Next
 * is pressed. Once the views are bound, afterViews sets the title and, if the network is
 * reachable, loads the disclaimers URL with a tagged user agent.
 */
package jp.co.syrodex.secondscreen.ui.fragment.startup;

import android.os.Bundle;
import android.webkit.WebView;

import jp.co.syrodex.secondscreen.R;
import jp.co.syrodex.secondscreen.manager.network.NetworkManager;
import jp.co.syrodex.secondscreen.manager.ui.BrowserManager;
import jp.co.syrodex.secondscreen.ui.activity.StartupActivity;
import jp.co.syrodex.secondscreen.ui.fragment.base.BaseFragment;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_startup_disclaimers)
public class DisclaimersFragment extends BaseFragment {
    @ViewById(R.id.fragment_startup_disclaimers_webview)
    WebView webView;

    /*-----------------------------------------------------
        public methods
    -----------------------------------------------------*/
    public static DisclaimersFragment newInstance() {
        // The DisclaimersFragment_ subclass is instantiated because it performs the view binding
        // and calls afterViews. The empty bundle means the fragment always has non-null arguments.
        DisclaimersFragment fragment = new DisclaimersFragment_();

        Bundle arguments = new Bundle();
        fragment.setArguments(arguments);

        return fragment;
    }

    /*-----------------------------------------------------
        protected methods
    -----------------------------------------------------*/
    /*-----------------------------------------------------
        UIEvent
    -----------------------------------------------------*/
    @AfterViews
    protected void afterViews() {
        // set title
        setupTitlebar("免責事項", false);

        // if it is offline, don't load url
        if (! NetworkManager.checkReachable(getActivity())) {
            // When offline, the title is still set but the WebView stays empty, and nothing here
            // retries the load later.
            return;
        }

        // add user agent
        String currentUserAgent = webView.getSettings().getUserAgentString();
        // The suffix is appended to the WebView's own default agent string, so pages can tell this
        // app apart from a plain browser.
        webView.getSettings().setUserAgentString(currentUserAgent + " SecondScreen Android");

        // load url
        webView.loadUrl(BrowserManager.getURLForDisclaimers());
    }

    /**
     * The cast requires the hosting activity to be a StartupActivity and throws a
     * ClassCastException otherwise.
     */
    @Click(R.id.fragment_startup_disclaimers_btn_next)
    protected void disclaimerButtonNextPressed() {
        ((StartupActivity)getActivity()).showProfileInput();
    }
}
