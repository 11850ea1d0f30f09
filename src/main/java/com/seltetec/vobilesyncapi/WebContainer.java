/*
 * Web view container built on SyncWebView. setup checks its arguments and forwards to the base
 * class on the activity's UI thread, while each lifecycle, back-press, result and WebView accessor
 * method passes straight to SyncWebView.
 */
package com.seltetec.vobilesyncapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.seltetec.vobilesyncapi.jsbridge.SyncWebView;

/**
 * Plugin integration layer for Vobile Sync implementation for 3rd Party web apps.
 */
public class WebContainer extends SyncWebView {
    public WebContainer(Context context) {
        super(context);
    }

    public WebContainer(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public WebContainer(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    @Override
    public void setup(Activity activity, String apikey, String entryURL, Rect partialArea) {
        // A null activity, API key or entry URL makes setup a silent no-op; partialArea may be
        // null and is passed on as is.
        if (activity == null || apikey == null || entryURL == null) {
            return;
        }

        // runOnUiThread runs the lambda at once when called on the UI thread and otherwise posts
        // it, so setup may finish after this method returns.
        activity.runOnUiThread(() -> super.setup(activity, apikey, entryURL, partialArea));
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean handleBackPressed() {
        // WebContainerFragment returns this result, and WebContainerActivity runs its default back
        // handling only when it is false.
        return super.handleBackPressed();
    }

    /**
     * Get the internal WebView
     * @return internal Web View to be displayed on UI
     */
    @Override
    public WebView internalWebview () {
        return super.internalWebview();
    }

}
