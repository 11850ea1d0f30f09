/*
 * WebView that adds an app tag to the user agent, enables JavaScript and database storage, and
 * routes navigation through CommandManager. The client shares the hasError flag across its
 * callbacks. It is cleared on navigation and page start, set on a load error, and read when the
 * page finishes. A failed page is hidden and a short toast is shown. Every constructor runs init,
 * so the context must be an Activity, and an AppActivity for handled URLs, or the casts fail.
 */
package jp.co.syrodex.secondscreen.ui.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.co.syrodex.secondscreen.manager.core.CommandManager;
import jp.co.syrodex.secondscreen.manager.network.NetworkManager;
import jp.co.syrodex.secondscreen.ui.activity.AppActivity;
import jp.co.syrodex.secondscreen.util.ToastUtil;

import org.androidannotations.annotations.EView;

@EView
public class ExWebView extends WebView
{
  final static String TAG = ExWebView.class.getSimpleName();

  protected final static int REQUEST_CODE_FILE_PICKER = 51426;
  /**
   * Equals 51427, one above the file picker code, so the two results can be told apart.
   */
  protected final static int REQUEST_CODE_IMAGE_CAPTURE = REQUEST_CODE_FILE_PICKER + 1;

  @SuppressWarnings("unused")
  interface ExWebViewCallback {
  }

  @SuppressLint("SetJavaScriptEnabled")
  private void init() {
    // Reachability is checked here, but the settings below apply either way so the view works
    // once connectivity returns.
    NetworkManager.checkReachable((Activity) getContext());

    String userAgent = getSettings().getUserAgentString();
    // Appends to the existing user agent rather than replacing it, so the platform's
    // identification is kept.
    getSettings().setUserAgentString(userAgent + " SecondScreen Android");
    getSettings().setJavaScriptEnabled(true);
    getSettings().setDatabaseEnabled(true);
    setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url)
      {
        hasError = false;
        // URLs CommandManager recognises are handled natively and the load is cancelled by
        // returning true; the rest fall to default handling.
        if (CommandManager.canHandleUrl(url))
        {
          CommandManager.handleUrl(url, (AppActivity) getContext());
          return true;
        }
        else
        {
          return super.shouldOverrideUrlLoading(view, url);
        }

      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon)
      {
        super.onPageStarted(view, url, favicon);
        hasError = false;
      }

      @Override
      public void onPageFinished(WebView view, String url)
      {
        // onReceivedError fires between onPageStarted and onPageFinished, so the flag here
        // reflects the load just finished.
        if (hasError)
        {
          view.setVisibility(View.INVISIBLE);
          ToastUtil.showShortToast("ページの読み込みに失敗しました");
        }
        else
        {
          view.setVisibility(View.VISIBLE);
        }
      }

      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
      {
        super.onReceivedError(view, errorCode, description, failingUrl);
        hasError = true;
      }
    });
  }

  /**
   * Written and read only by the client callbacks in init.
   */
  boolean hasError;
  boolean isMyPage;

  boolean isLoading = false;

  public ExWebView(Context context)
  {
    super(context);
    init();
  }

  public ExWebView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    init();
  }

  public ExWebView(Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);
    init();
  }

  @SuppressLint("NewApi")
  public ExWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
  {
    super(context, attrs, defStyleAttr, defStyleRes);
    init();
  }

  @Override
  public void onPause()
  {
    super.onPause();
  }

}
