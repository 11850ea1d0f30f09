/*
 * Opens the url extra in a WebView once the views are bound, and closes on the close button or
 * when back finds no page history left.
 */
package jp.co.syrodex.secondscreen.ui.activity;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.co.syrodex.secondscreen.R;
import jp.co.syrodex.secondscreen.util.WebViewUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

/**
 * In-app browser: shows the url extra; links stay inside. Back goes back in the page history,
 * then closes.
 */
@EActivity(R.layout.activity_browser)
public class BrowserActivity extends Activity {

    @Extra
    String url;

    @ViewById(R.id.activity_browser_webview)
    WebView webView;

    @AfterViews
    protected void afterViews() {
        WebViewUtil.setupWebView(webView);
        // DOM storage is switched on here, in addition to the setup done by WebViewUtil.
        webView.getSettings().setDomStorageEnabled(true);
        // With a plain WebViewClient set, tapped links load inside this WebView instead of being
        // handed to another app.
        webView.setWebViewClient(new WebViewClient());
        // Without a url extra the WebView stays blank.
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    @Click(R.id.activity_browser_btn_close)
    protected void buttonClosePressed() {
        finish();
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Opened without a transition (AppActivity.showBrowser), closed the same way.
        overridePendingTransition(0, 0);
    }
}
