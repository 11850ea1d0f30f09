/*
 * Web chrome client that logs page console messages, routes full-screen custom views to the
 * fullscreen callback, and answers file chooser requests by launching the camera. The chooser
 * stores the page's callback on the host and starts the capture with request code 1.
 * SyncWebView.onActivityResult later matches that code to deliver the result.
 */
package com.seltetec.vobilesyncapi.jsbridge;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

final class WebChromeHandler extends WebChromeClient {
    private SyncWebView host;
    private FullscreenCallback fullscreen;

    WebChromeHandler(SyncWebView host, FullscreenCallback fs) {
        this.host = host;
        this.fullscreen = fs;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final android.webkit.JsResult result) {
    	// Returning false leaves alert handling to the WebView's default behavior.
    	return false;
    }

    @Override
    public boolean onConsoleMessage(android.webkit.ConsoleMessage consoleMessage) {
		Log.v("mSyncWebInterface", consoleMessage.message() + " -- From line " + consoleMessage.lineNumber() + " of " + consoleMessage.sourceId());
		// Returning true marks the message as handled once it is logged.
		return true;
	}
    
    @Override
    public void openFileChooser(android.webkit.ValueCallback<android.net.Uri> uploadMsg, String acceptType, String capture) {
    	openFileChooser(uploadMsg);
    }

    public void openFileChooser(android.webkit.ValueCallback<android.net.Uri> uploadMsg, String acceptType) {
    	openFileChooser(uploadMsg);
    }

    public void openFileChooser(android.webkit.ValueCallback<android.net.Uri> uploadMsg) {

		// Without an activity the callback is not stored and is never answered.
		if (host.getActivity() == null) return;
		host.fileCallback = uploadMsg;

		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		cameraIntent.putExtra(MediaStore.EXTRA_SCREEN_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		Intent i = cameraIntent;

		host.getActivity().startActivityForResult(i, 1);
	}

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
    	fullscreen.showCustomView(view, callback);
    }

    @Override
    public void onHideCustomView() {
    	fullscreen.hideCustomView();
    }
}
