/*
 * Shows a page in a WebView, starting from a URL passed as a fragment argument, and lets that page
 * drive native screens and layout. The WebViewClient set up in afterViews catches links in the
 * app's command scheme, store links, and "tvahttp"/"camhttp" links, and sends them to app screens
 * or outside apps. After each load it reads the page title to choose the title bar, header and
 * footer. Page script calls back through the "activity" bridge. Google sign-in and photo upload
 * leave through startActivityForResult and come back in onActivityResult, which either loads a
 * result URL or hands the image to the upload callback kept in a field.
 */
package jp.co.syrodex.secondscreen.ui.fragment.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.common.base.Strings;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;

import jp.co.syrodex.secondscreen.AppConst;
import jp.co.syrodex.secondscreen.R;
import jp.co.syrodex.secondscreen.manager.core.CommandManager;
import jp.co.syrodex.secondscreen.manager.core.ContextManager;
import jp.co.syrodex.secondscreen.manager.core.PersistentManager;
import jp.co.syrodex.secondscreen.manager.network.NetworkManager;
import jp.co.syrodex.secondscreen.manager.tv.BookmarkManager;
import jp.co.syrodex.secondscreen.model.Version;
import jp.co.syrodex.secondscreen.ui.activity.AppActivity;
import jp.co.syrodex.secondscreen.ui.fragment.base.BaseFragment;
import jp.co.syrodex.secondscreen.util.LogUtil;
import jp.co.syrodex.secondscreen.util.ToastUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.IgnoreWhen;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * AndroidAnnotations generates a subclass that inflates fragment_webview, binds the annotated
 * arguments and views, and then calls afterViews.
 */
@EFragment(R.layout.fragment_webview)
public class WebViewFragment extends BaseFragment {
    /**
     * Start page: afterViews and goToTop load it, and the back button stops going back once the
     * WebView shows exactly this string.
     */
    @FragmentArg("url")
    String url;
    /**
     * When true, any link not handled earlier opens in an outside app once a page has finished
     * loading.
     */
    @FragmentArg("is_external")
    boolean isExternal;
    /**
     * When true, afterViews hides the title bar.
     */
    @FragmentArg("is_mypage")
    boolean isMyPage;
    /**
     * Title-bar text at first; after each load it becomes the page title, or null when the title
     * is a layout keyword.
     */
    @FragmentArg("title")
    String title;
    /**
     * Only read by getName in this class.
     */
    @FragmentArg("name")
    String name;

    @ViewById(R.id.fragment_webview_container)
    WebView webView;

    static final String TAG = WebViewFragment.class.getSimpleName();

    /**
     * Blocks repeat "tvahttp" taps: set when a browser screen opens, cleared 500 ms later.
     */
    boolean isLoading = false;
    /**
     * Set by onReceivedError and cleared when a navigation or page starts; onPageFinished reads it
     * to hide the page and show a toast.
     */
    boolean hasError;
    /**
     * Stays false until the first page finishes; nothing here sets it back except afterViews.
     */
    boolean isPageFinished = false;

    /**
     * Configures the WebView, installs both clients and the JavaScript bridge, then loads the
     * start URL.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @AfterViews
    protected void afterViews() {
        setupTitlebar(title, true);
        if (isMyPage) {
            getView().findViewById(R.id.titlebar).setVisibility(View.GONE);
        }

        LogUtil.d(url);

        // Appends an app marker and the current version to the default user agent, e.g. "<default>
        // tvaapp_<version> SecondScreen Android".
        webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString() + " " + "tvaapp_" + Version.currentVersion().toString() + " SecondScreen Android");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Lets page media start playing without a tap.
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);

         webView.setWebChromeClient(new AwesomeWebChromeClient());
         webView.setWebViewClient(new WebViewClient() {
            // Returning true stops the WebView from loading the URL itself. The checks run in
            // order: app command scheme, market, tvahttp(s), camhttp(s), other URLs CommandManager
            // accepts, the Google OAuth language fix, then the external rule.
            @Override
            public boolean shouldOverrideUrlLoading(WebView webview, String paramUrl) {
                hasError = false;
                Uri uri = Uri.parse(paramUrl);

                if (uri != null) {
                    // Schemes and hosts are lower-cased before comparing, so "QUIT" and "quit"
                    // match alike.
                    if (CommandManager.SCHEME.equals(uri.getScheme().toLowerCase(Locale.JAPANESE))) {
                        if ("quit".equals(uri.getHost().toLowerCase(Locale.JAPANESE))) {
                            ((AppActivity) getActivity()).showQuitPage1();
                            return true;
                        }
                        // Refreshes status and stays on the current page.
                        if ("mile_update".equals(uri.getHost().toLowerCase(Locale.JAPANESE))) {
                            ContextManager.updateStatus();
                            return true;
                        }
                        // The path must match exactly, trailing slash included; the sign-in result
                        // comes back in onActivityResult under REQUEST_CODE_OAUTH_GOOGLE.
                        if ("command".equals(uri.getHost().toLowerCase(Locale.JAPANESE)) && "/oauth/google/".equals(uri.getPath().toLowerCase(Locale.JAPANESE))) {
                            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(((AppActivity) getActivity()).getGoogleApiClient());
                            startActivityForResult(signInIntent, REQUEST_CODE_OAUTH_GOOGLE);
                            return true;
                        }

                        // Other app-scheme URLs go to CommandManager only when the host activity
                        // is an AppActivity; if not, control falls through to the checks below.
                        if (CommandManager.canHandleUrl(paramUrl)) {
                            Activity activity = getActivity();
                            if(activity instanceof AppActivity) {
                                CommandManager.handleUrl(paramUrl, (AppActivity) activity);
                                return true;
                            }
                        }
                    } else if ("market".equals(uri.getScheme().toLowerCase(Locale.JAPANESE))) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        getActivity().startActivity(intent);
                        return true;
                    } else if ("tvahttp".equals(uri.getScheme().toLowerCase(Locale.JAPANESE))
                     || "tvahttps".equals(uri.getScheme().toLowerCase(Locale.JAPANESE))) {
                         if (!isLoading) {
                             isLoading = true;
                             ((AppActivity) getActivity()).showBrowser(paramUrl.replace("tvahttp", "http"));
                             new Handler().postDelayed(new Runnable() {
                                 @Override
                                 public void run() {
                                     isLoading = false;
                                 }
                             }, 500);
                         }
                         // Returns true even when a tap is ignored within the 500 ms window, so
                         // the WebView never loads a tvahttp URL itself.
                         return true;
                    } else if ("camhttp".equals(uri.getScheme().toLowerCase(Locale.JAPANESE))
                     || "camhttps".equals(uri.getScheme().toLowerCase(Locale.JAPANESE))) {
                         // SecondScreen外のウェブページを開く
                         Uri u = Uri.parse(paramUrl.replace("camhttp", "http"));
                         Intent i = new Intent(Intent.ACTION_VIEW, u);
                         startActivity(i);
                         return true;
                    } else {
                        // URLs outside the schemes above still go to CommandManager first, so it
                        // can claim plain http links.
                        if (CommandManager.canHandleUrl(paramUrl)) {
                            Activity activity = getActivity();
                            if(activity instanceof AppActivity) {
                                CommandManager.handleUrl(paramUrl, (AppActivity) activity);
                                return true;
                            }
                        }
                    }
                }

                // Adds the Japanese language parameter to the Google OAuth page. The "hl=ja" check
                // stops the reloaded URL from matching again. Adding with "&" assumes the URL
                // already has a query string.
                if (paramUrl.contains("accounts.google.com/o/oauth2/auth") && !paramUrl.contains("hl=ja")) {
                    webview.loadUrl(paramUrl + "&hl=ja");
                    return true;
                }

                // Links followed during the first load stay inside the WebView; after the first
                // page finishes, an external fragment hands them to the system.
                if (isPageFinished && isExternal) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                    return true;
                }
                return super.shouldOverrideUrlLoading(webview, paramUrl);
            }

            @Override
            public void onPageStarted(WebView webview, String paramUrl, Bitmap favicon) {
                super.onPageStarted(webview, paramUrl, favicon);
                hasError = false;
            }

            // Runs when each page finishes: shows or hides the page by the error flag, applies the
            // title rules, then asks the page for its HTML.
            @Override
            public void onPageFinished(WebView webview, String paramUrl) {
                isPageFinished = true;
                if (hasError) {
                    webview.setVisibility(WebView.INVISIBLE);
                    ToastUtil.showShortToast("ページの読み込みに失敗しました");
                } else {
                    webview.setVisibility(WebView.VISIBLE);
                }

                // The page title is a layout directive. "notitle", "noheader" and "noheaderfooter"
                // hide the title bar and pass (true,true), (false,true) and (false,false) to
                // toggleHeaderFooter. Any other non-empty title becomes the title-bar text. A null
                // or empty title leaves everything as it was.
                String title = webview.getTitle();

                if (!Strings.isNullOrEmpty(title)) {
                    if ("notitle".equals(title)) {
                        // Clears the stored title so the keyword is never shown as text.
                        WebViewFragment.this.title = null;
                        toggleTitlebar(false);
                        toggleHeaderFooter(true, true);
                    } else if ("noheader".equals(title)) {
                        WebViewFragment.this.title = null;
                        toggleTitlebar(false);
                        toggleHeaderFooter(false, true);
                    } else if ("noheaderfooter".equals(title)) {
                        WebViewFragment.this.title = null;
                        toggleTitlebar(false);
                        toggleHeaderFooter(false, false);
                     } else {
                        WebViewFragment.this.title = title;
                        toggleTitlebar(true);
                        toggleHeaderFooter(true, true);
                        setupTitlebar(title, true);
                    }
                }

                // Runs script in the page that sends the whole document HTML to viewSource through
                // the bridge registered below.
                webview.loadUrl("javascript:window.activity.viewSource(document.documentElement.outerHTML);");
                LogUtil.d(paramUrl);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Read in onPageFinished, which then hides the page and shows a toast.
                hasError = true;
            }
        });

        // Exposes this fragment to page script as window.activity; on API 17 and up, script can
        // call only @JavascriptInterface methods, here viewSource.
        webView.addJavascriptInterface(this, "activity");
        // Reset before the first load so its redirects stay inside the WebView even for external
        // pages.
        isPageFinished = false;
        // With no network the WebView stays empty; nothing retries the load here.
        if (NetworkManager.checkReachable(getActivity())) {
            webView.loadUrl(url);
        }
    }

    /**
     * WebView calls this on its JavaScript bridge thread, not the UI thread; AndroidAnnotations
     * drops the call once the view is destroyed. Status is refreshed only when the HTML contains
     * the "setResponse('0')" text.
     */
    @JavascriptInterface
    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    public void viewSource(String source) {
        LogUtil.d(source);
        if (source.contains("setResponse('0')")) {
            ContextManager.updateStatus();
        }
    }

    /**
     * Hides the soft keyboard, then pauses the WebView. The reflective call invokes
     * WebView.onPause by name, and any failure is logged, not thrown.
     */
    @Override
    public void onPause() {
        super.onPause();
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        try {
            Class.forName("android.webkit.WebView").getMethod("onPause").invoke(webView);
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * Resumes the WebView, loads a pending QR result URL once, then reapplies the layout keyword
     * of the current title.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (webView != null) {
            try {
                Class.forName("android.webkit.WebView").getMethod("onResume").invoke(webView);
            } catch (Exception e) {
                LogUtil.e(e);
            }

            // The static URL is set to null after loading so later resumes don't load it again.
            if (!Strings.isNullOrEmpty(ContextManager.qrSuccessUrl)) {
                LogUtil.d("qrSuccessUrl = " + ContextManager.qrSuccessUrl);
                webView.loadUrl(ContextManager.qrSuccessUrl);
                ContextManager.qrSuccessUrl = null;
            }

            // Same keyword mapping as onPageFinished, but the stored title text is left as it is.
            if ("notitle".equals(webView.getTitle())) {
                toggleTitlebar(false);
                toggleHeaderFooter(true, true);
            } else if ("noheader".equals(webView.getTitle())) {
                toggleTitlebar(false);
                toggleHeaderFooter(false, true);
            } else if ("noheaderfooter".equals(webView.getTitle())) {
                toggleTitlebar(false);
                toggleHeaderFooter(false, false);
            } else {
                toggleTitlebar(true);
                toggleHeaderFooter(true, true);
            }
        }
    }

    /**
     * Brings back the title bar, header and footer before leaving, so the next screen starts with
     * them shown, and refreshes bookmarks.
     */
    @Override
    public void onStop() {
        super.onStop();
        toggleTitlebar(true);
        toggleHeaderFooter(true, true);
        BookmarkManager.updateBookmarks();
    }

    /**
     * Goes back in WebView history unless the current URL equals the start URL exactly. A start
     * page reached through a redirect has a different URL, so back navigation continues from it.
     */
    @Override
    public void titlebarButtonBackPressed() {
        if (webView.canGoBack() && !webView.getUrl().equals(url)) {
            webView.goBack();
        } else {
            super.titlebarButtonBackPressed();
        }
    }

    public WebView getWebView() {
        return webView;
    }
    /**
     * Returns the "name" fragment argument.
     */
    public String getName() {
        return name;
    }

    /**
     * Reloads the start URL and clears back history, so back goes to the fragment's normal back
     * handling and not to earlier pages.
     */
    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    public void goToTop() {
        webView.loadUrl(url);
        webView.clearHistory();
    }

    // oAuth
    protected static final int REQUEST_CODE_OAUTH_GOOGLE = 38291;
    /**
     * AndroidAnnotations runs this on the UI thread. It reports the outcome to the server page
     * with the stored uuid and confirmKey: status=0 and res=<account id> on success with an id,
     * status=2 with empty res on success without an id, status=1 on failure. For example, id "123"
     * gives "...&status=0&res=123".
     */
    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    @UiThread protected void handleSignInResult(GoogleSignInResult result) {
        Log.d(TAG, "handleSignInResult:" + result.isSuccess());
        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();
            if (Strings.isNullOrEmpty(acct.getId())) {
                webView.loadUrl(AppConst.API_SECURE_ENDPOINT + "tmc/webMember/googleAuthAction?uuid=" + PersistentManager.getUuid() + "&confirmKey=" + PersistentManager.getConfirmKey() + "&status=2" + "&res=");
            } else {
                // This local shadows the field, so the start URL used by goToTop and back handling
                // is unchanged.
                String url = AppConst.API_SECURE_ENDPOINT + "tmc/webMember/googleAuthAction?uuid=" + PersistentManager.getUuid() + "&confirmKey=" + PersistentManager.getConfirmKey() + "&status=0" + "&res=" + acct.getId();
                LogUtil.d(url);
                webView.loadUrl(url);
            }
        } else {
            webView.loadUrl(AppConst.API_SECURE_ENDPOINT + "tmc/webMember/googleAuthAction?uuid=" + PersistentManager.getUuid() + "&confirmKey=" + PersistentManager.getConfirmKey() + "&status=1" + "&res=");
        }
    }

    // Photo upload
    private ValueCallback<Uri> mFileUploadCallbackFirst;
    /**
     * Array callback from onShowFileChooser; the single-Uri field above serves the openFileChooser
     * overloads. openFileInput always receives one of the two as null, so at most one is pending.
     */
    private ValueCallback<Uri[]> mFileUploadCallbackSecond;
    /**
     * Request codes that let onActivityResult tell a picker result from a camera result.
     */
    protected static final int REQUEST_CODE_FILE_PICKER = 51426;
    protected static final int REQUEST_CODE_IMAGE_CAPTURE = 51427;

    /**
     * Dispatches by request code. Every upload path answers the pending callback at most once and
     * then drops it; null means cancelled.
     */
    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if(requestCode == REQUEST_CODE_OAUTH_GOOGLE) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);
            handleSignInResult(result);
        } else if (requestCode == REQUEST_CODE_FILE_PICKER) {
            if (resultCode == Activity.RESULT_OK) {
                if (intent != null) {
                    if (mFileUploadCallbackFirst != null) {
                        mFileUploadCallbackFirst.onReceiveValue(intent.getData());
                        mFileUploadCallbackFirst = null;
                    } else if (mFileUploadCallbackSecond != null) {
                        Uri[] dataUris = null;
                        try {
                            // Wraps the picked content URI in a one-element array; if parsing
                            // throws, null is sent, which WebView takes as a cancel.
                            dataUris = new Uri[] { Uri.parse(intent.getDataString()) };
                        } catch (Exception e) {
                        }
                        mFileUploadCallbackSecond.onReceiveValue(dataUris);
                        mFileUploadCallbackSecond = null;
                    }
                }
            } else {
                // Answering null tells WebView the pick was cancelled, so the page's file input
                // can be used again.
                if (mFileUploadCallbackFirst != null) {
                    mFileUploadCallbackFirst.onReceiveValue(null);
                    mFileUploadCallbackFirst = null;
                } else if (mFileUploadCallbackSecond != null) {
                    mFileUploadCallbackSecond.onReceiveValue(null);
                    mFileUploadCallbackSecond = null;
                }
            }
        } else if (requestCode == REQUEST_CODE_IMAGE_CAPTURE) {
            // No camera launch has happened yet, so there is nothing to hand back.
            if (mCapturedImageURI == null) {
                Log.d("androidruntime", "no mCapturedImageURI");
                return;
            }

            Uri fileUri = null;
            // On API 18 and below the file URI itself is passed. Newer versions copy the photo
            // into MediaStore and pass the returned content URI; insertImage returns null on
            // failure, which leaves fileUri null.
            if (Build.VERSION.SDK_INT <= 18) {
                fileUri = mCapturedImageURI;
            } else if (resultCode == Activity.RESULT_OK) {
                ContentResolver cr = getActivity().getContentResolver();
                cr.notifyChange(mCapturedImageURI, null);
                try
                {
                    String inserted = MediaStore.Images.Media.insertImage(cr, photo.getAbsolutePath(), null, null);
                    if (inserted != null) {
                        fileUri = Uri.parse(inserted);
                    }
                }
                catch(FileNotFoundException e)
                {
                    Log.e(TAG, "file not found", e);
                }
                // Forgets the file after copying; the next camera launch assigns it again.
                photo = null;
            }

            if (resultCode == Activity.RESULT_OK) {
                if (mFileUploadCallbackFirst != null) {
                    mFileUploadCallbackFirst.onReceiveValue(fileUri);
                    mFileUploadCallbackFirst = null;
                } else if (mFileUploadCallbackSecond != null) {
                    Uri[] dataUris = null;
                    try {
                        // A null fileUri becomes a null array, which the page sees as a cancel.
                        dataUris = fileUri != null ? new Uri[] { fileUri } : null;
                    } catch (Exception e) {
                    }
                    mFileUploadCallbackSecond.onReceiveValue(dataUris);
                    mFileUploadCallbackSecond = null;
                }
            } else {
                if (mFileUploadCallbackFirst != null) {
                    mFileUploadCallbackFirst.onReceiveValue(null);
                    mFileUploadCallbackFirst = null;
                } else if (mFileUploadCallbackSecond != null) {
                    mFileUploadCallbackSecond.onReceiveValue(null);
                    mFileUploadCallbackSecond = null;
                }
            }
        }
    }

    /**
     * false opens the camera, true opens an image picker; page console messages switch it.
     */
    private boolean boolFileChooser = false;
    /**
     * Each capture writes to the same fixed file in the external storage root, replacing the
     * previous photo.
     */
    private File photo;
    /**
     * Set on each camera launch and never cleared here, so its null check in onActivityResult only
     * applies before the first capture.
     */
    private Uri mCapturedImageURI = null;

    /**
     * Sends page file inputs to the camera or an image picker, and reads console messages that
     * switch between the two.
     */
    protected class AwesomeWebChromeClient extends WebChromeClient {
        /**
         * These overloads are not in the public WebChromeClient API; older WebViews call them by
         * name. Each one reaches openFileInput, and acceptType and capture are ignored.
         */
        public void openFileChooser(ValueCallback<Uri> uriValueCallback) {
            openFileChooser(uriValueCallback, null);
        }
        public void openFileChooser(ValueCallback<Uri> uriValueCallback, String acceptType) {
            openFileChooser(uriValueCallback, acceptType, null);
        }
        public void openFileChooser(ValueCallback<Uri> uriValueCallback, String acceptType, String capture) {
            openFileInput(uriValueCallback, null);
        }

        /**
         * Returning true promises that the callback will be answered, which onActivityResult or
         * the next openFileInput does. The chooser params are ignored.
         */
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            openFileInput(null, filePathCallback);
            return true;
        }

        /**
         * Answers any upload still pending with null before storing the new callbacks, so WebView
         * is not left waiting on an old request.
         */
        @SuppressLint("NewApi")
        protected void openFileInput(ValueCallback<Uri> uriValueCallback, ValueCallback<Uri[]> uriValueCallbackArray) {
            if (mFileUploadCallbackFirst != null) {
                mFileUploadCallbackFirst.onReceiveValue(null);
            }
            mFileUploadCallbackFirst = uriValueCallback;

            if (mFileUploadCallbackSecond != null) {
                mFileUploadCallbackSecond.onReceiveValue(null);
            }
            mFileUploadCallbackSecond = uriValueCallbackArray;

            if(boolFileChooser) {
                // Asks for any openable image and shows a chooser titled "アップロード".
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                startActivityForResult(Intent.createChooser(i, "アップロード"), REQUEST_CODE_FILE_PICKER);
            } else {
                // With EXTRA_OUTPUT the camera writes into the file, so the photo is found through
                // the stored file and URI, not through the result intent.
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                photo = new File(Environment.getExternalStorageDirectory(),  "event_picture.jpg");
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
                mCapturedImageURI = Uri.fromFile(photo);
                startActivityForResult(takePictureIntent, REQUEST_CODE_IMAGE_CAPTURE);
            }
        }

        /**
         * Returning true marks the message as handled, so WebView does not log it itself.
         */
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            if(consoleMessage != null) {
                onConsoleMessage(consoleMessage.message(), consoleMessage.lineNumber(), consoleMessage.sourceId());
            }
            return true;
        }
        /**
         * Only the message ending matters. For example, console.log("... switch to image picker
         * mode") makes the next file input open the picker, and other messages change nothing.
         */
        public void onConsoleMessage(String message, int lineNumber, String sourceID) {
            if(message == null) {
                return;
            }

            if(message.endsWith("switch to camera mode")) {
                boolFileChooser = false;
            } else if(message.endsWith("switch to image picker mode")) {
                boolFileChooser = true;
            }

        }
    }
}
