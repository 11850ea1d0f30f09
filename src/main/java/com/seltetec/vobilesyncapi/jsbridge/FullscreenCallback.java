/*
 * Callbacks for showing and hiding a full-screen custom view handed over by a WebChromeClient.
 */
package com.seltetec.vobilesyncapi.jsbridge;

import android.view.View;
import android.webkit.WebChromeClient;

interface FullscreenCallback {
    public void showCustomView(View view, WebChromeClient.CustomViewCallback callback);
    public void hideCustomView();
}
