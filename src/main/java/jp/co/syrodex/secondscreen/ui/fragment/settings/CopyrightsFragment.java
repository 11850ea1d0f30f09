package jp.co.syrodex.secondscreen.ui.fragment.settings;

import android.webkit.WebView;

import jp.co.syrodex.secondscreen.R;
import jp.co.syrodex.secondscreen.ui.fragment.base.BaseFragment;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

/**
 * Shows the bundled license information in a WebView.
 */
@EFragment(R.layout.fragment_settings_copyrights)
public class CopyrightsFragment extends BaseFragment {

    /** The webview. */
    @ViewById(R.id.fragment_settings_copyrights_container)
    WebView webView;

    /**
     * webView is bound by the generated subclass before this runs.
     */
    @AfterViews
    protected void afterViews() {

        setupTitlebar("ライセンス", true);
        // Reads from the app's assets, so the file must be packaged there.
        webView.loadUrl("file:///android_asset/copyrights.html");
    }
}
