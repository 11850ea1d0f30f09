/*
 * Fragment subclass that reads its arguments, finds the web view and guards callbacks once the
 * view is gone, using the AndroidAnnotations runtime. The builder stores the title, URL, name and
 * two flags in a Bundle. onCreate copies whichever keys are present into the inherited fields.
 * onCreateView keeps the root view, and onViewCreated fires the notifier, which calls
 * onViewChanged to look up the WebView and run afterViews. The volatile viewDestroyed_ flag is
 * shared by every override below. Callbacks arriving before onCreateView or after onDestroyView
 * are dropped.
 */
package jp.co.syrodex.secondscreen.ui.fragment.webview;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.android.gms.auth.api.signin.GoogleSignInResult;

import jp.co.syrodex.secondscreen.R;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class WebViewFragment_
  extends WebViewFragment
  implements HasViews, OnViewChangedListener
{

  /**
   * Bundle keys shared by FragmentBuilder_ (writer) and injectFragmentArguments_ (reader), so
   * renaming one side silently drops the value.
   */
  public final static String IS_EXTERNAL_ARG = "is_external";
  public final static String IS_MY_PAGE_ARG = "is_mypage";
  public final static String NAME_ARG = "name";
  public final static String TITLE_ARG = "title";
  public final static String URL_ARG = "url";
  private View contentView_;
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
  /**
   * Starts true so callbacks arriving before onCreateView are ignored. It is volatile because the
   * JavaScript bridge calls in on a WebView thread rather than the UI thread.
   */
  private volatile boolean viewDestroyed_ = true;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Swaps in this fragment's notifier so the registration inside init_ lands on
    // onViewChangedNotifier_. The previous notifier is restored afterwards so other components are
    // not affected.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    // Returns null before onCreateView or after onDestroyView, because contentView_ is only set in
    // between.
    View view = contentView_;
    if (view == null) {
      return null;
    }
    return (T) view.findViewById(id);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // A superclass view wins; the fragment_webview layout is inflated only when the superclass
    // returns null.
    contentView_ = super.onCreateView(inflater, container, savedInstanceState);
    if (contentView_ == null) {
      contentView_ = inflater.inflate(R.layout.fragment_webview, container, false);
    }
    viewDestroyed_ = false;
    return contentView_;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    contentView_ = null;
    // Clearing webView keeps the destroyed view hierarchy from being reached through the field
    // after the view is gone.
    webView = null;
    viewDestroyed_ = true;
  }

  private void init_(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    injectFragmentArguments_();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Triggers onViewChanged, so webView is assigned and afterViews runs only after the view
    // exists.
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  public static WebViewFragment_.FragmentBuilder_ builder() {
    return new WebViewFragment_.FragmentBuilder_();
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    // The id must resolve to a WebView in fragment_webview, or this cast fails.
    webView = ((WebView) hasViews.internalFindViewById(R.id.fragment_webview_container));
    afterViews();
  }

  private void injectFragmentArguments_() {
    Bundle args_ = getArguments();
    // Only keys actually present overwrite fields, so for example
    // builder().url(u).isExternal(true).build() leaves title, name and isMyPage at the superclass
    // defaults.
    if (args_!= null) {
      if (args_.containsKey(TITLE_ARG)) {
        title = args_.getString(TITLE_ARG);
      }
      if (args_.containsKey(URL_ARG)) {
        url = args_.getString(URL_ARG);
      }
      if (args_.containsKey(NAME_ARG)) {
        name = args_.getString(NAME_ARG);
      }
      if (args_.containsKey(IS_EXTERNAL_ARG)) {
        isExternal = args_.getBoolean(IS_EXTERNAL_ARG);
      }
      if (args_.containsKey(IS_MY_PAGE_ARG)) {
        isMyPage = args_.getBoolean(IS_MY_PAGE_ARG);
      }
    }
  }

  @JavascriptInterface
  @Override
  public void viewSource(final String source) {
    if (!viewDestroyed_) {
      super.viewSource(source);
    }
  }

  @Override
  public void goToTop() {
    if (!viewDestroyed_) {
      super.goToTop();
    }
  }

  @Override
  protected void handleSignInResult(final GoogleSignInResult result) {
    // Posts the result to the UI thread with no delay, and rechecks viewDestroyed_ when it runs,
    // since the view may be destroyed in between.
    UiThreadExecutor.runTask("", new Runnable() {

      @Override
      public void run() {
        if (!viewDestroyed_) {
          WebViewFragment_.super.handleSignInResult(result);
        }
      }

    }
    , 0);
  }

  @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    // Results arriving while no view exists are discarded, not queued.
    if (!viewDestroyed_) {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  public static class FragmentBuilder_
      extends FragmentBuilder<WebViewFragment_.FragmentBuilder_, WebViewFragment>
  {


    @Override
    public WebViewFragment build() {
      // Returns the subclass so that the argument injection and view wiring above take effect.
      WebViewFragment_ fragment_ = new WebViewFragment_();
      fragment_.setArguments(args);
      return fragment_;
    }

    public WebViewFragment_.FragmentBuilder_ title(String title) {
      args.putString(TITLE_ARG, title);
      return this;
    }

    public WebViewFragment_.FragmentBuilder_ url(String url) {
      args.putString(URL_ARG, url);
      return this;
    }

    public WebViewFragment_.FragmentBuilder_ name(String name) {
      args.putString(NAME_ARG, name);
      return this;
    }

    public WebViewFragment_.FragmentBuilder_ isExternal(boolean isExternal) {
      args.putBoolean(IS_EXTERNAL_ARG, isExternal);
      return this;
    }

    public WebViewFragment_.FragmentBuilder_ isMyPage(boolean isMyPage) {
      args.putBoolean(IS_MY_PAGE_ARG, isMyPage);
      return this;
    }
  }
}
