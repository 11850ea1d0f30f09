/*
 * Layout that hosts a web overlay and a sync plugin, acting as both the script bridge host and the
 * preview control surface. setup must run first: it stores the activity, creates the overlay,
 * builds the plugin, wires them together and loads the start page. Before setup, most public calls
 * return early, return null or do nothing. Navigation and page loads disconnect the plugin before
 * the page changes, and the lifecycle methods forward pause, resume and finish to the plugin's
 * query calls. Scripts and navigation go through the activity's UI thread, so nothing runs while
 * no activity is stored.
 */
package com.seltetec.vobilesyncapi.jsbridge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.seltetec.vobilesyncapi.JSPlugin;
import com.seltetec.vobilesyncapi.VobileSyncService;
import com.seltetec.vobilesyncapi.utilities.CropView;

import org.json.JSONObject;

public class SyncWebView extends RelativeLayout implements BridgeHost, PreviewControls {


    /**
     * Created in setup and cleared by disconnect; callers check it for null before use.
     */
    private WebSyncPlugin plugin;
    /**
     * Null until setup; most methods test it before acting.
     */
    private WebOverlay controller;
    /**
     * Supplies the UI thread; while it is null, runOnUiThread drops the runnable.
     */
    private Activity activity;

    public SyncWebView(Context context) {
        super(context);
    }

    public SyncWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SyncWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Ignored when the plugin is null or setup has not yet created the overlay.
     */
    public void addJSPlugin(JSPlugin plugin) {
        if (plugin == null) return;
        if (controller == null) return;

        controller.addPlugin(plugin);
    }

    public void goBack() {
        if (internalWebview() == null) return;
        // canGoBack is checked inside the runnable on the UI thread, and the plugin is
        // disconnected only when a back step will actually happen.
        final SyncWebView host = this;

        runOnUiThread(new Runnable() {
            public void run() {
                if (host.internalWebview().canGoBack()) {
                    if (host.plugin != null) host.plugin.disconnect();
                    host.internalWebview().goBack();
                }
            }
        });
    }

    /**
     * Works like goBack, using the forward history.
     */
    public void goForward() {
        if (internalWebview() == null) return;
        final SyncWebView host = this;

        runOnUiThread(new Runnable() {
            public void run() {
                if (host.internalWebview().canGoForward()) {
                    if (host.plugin != null) host.plugin.disconnect();
                    host.internalWebview().goForward();
                }
            }
        });
    }

    /**
     * Disconnects the plugin before the overlay loads the given URL on the UI thread.
     */
    public void loadHtml(String url) {
        if (plugin != null) plugin.disconnect();
        if (controller != null) controller.loadUrlOnUiThread(url);
    }

    @Override
    public void runOnUiThread(Runnable r) {
        if (activity != null) activity.runOnUiThread(r);
    }

    @Override
    public void runJS(final String js) {
        // The script text is passed unchanged to the overlay's loadUrl on the UI thread.
        final SyncWebView host = this;
        runOnUiThread(new Runnable() {
            public void run() {
                if (host.controller != null) host.controller.loadUrl(js);
            }
        });
    }

    @Override
    public SurfaceView getPreview() {
        if (controller == null) return null;
        return controller.surfaceView;
    }

    @Override
    public CropView getCropView() {
        if (controller == null) return null;
        return controller.preview;
    }
    
    @Override
    public void flashSpinForResult() {
    	if (controller == null) return;
    	controller.pulseSpinner();
    }

    @Override
    public void setControls(JSONObject controls) {
        if (controller == null) return;
        controller.configureButtons(controls);
    }

    @Override
    public void showControls() {
        if (controller == null) return;
        controller.showControls();
    }

    @Override
    public void hideControls() {
        if (controller == null) return;
        controller.hideControls();
    }

    /**
     * Children are removed from last to first so that a removal never shifts an index still to be
     * visited. The overlay reference is kept, so later calls still reach it. Does nothing before
     * setup.
     */
    public void disconnect() {
        if (controller != null) {
            for (int i = getChildCount() - 1; i >= 0; i--) {
                removeView(getChildAt(i));
            }
            if (plugin != null) plugin.disconnect();
            plugin = null;
        }
    }

    public void setSpin(Boolean enable) {
    	if (controller == null) return;
    	controller.setSpinnerEnabled(enable);
    }

    protected void setup(Activity activity, String serial, String url, Rect previewConfig) {
        this.activity = activity;
        this.controller = new WebOverlay();

        // JSPlugin state is cleared before a new plugin is created for this host; finish clears it
        // the same way.
        JSPlugin.clear();
        plugin = null;
		// The cast relies on JSPlugin.plugin returning an instance of the requested class.
		plugin = (WebSyncPlugin) JSPlugin.plugin(this, WebSyncPlugin.class);
        controller.setup(this, this, plugin, previewConfig);
        this.addJSPlugin(plugin);
        // The plugin is configured with the serial and disconnected before the first page load
        // starts.
        plugin.setConfig(serial);
        plugin.disconnect();
        
        controller.loadUrlOnUiThread(url);
    }
    
    protected Activity getActivity() {
    	return this.activity;
    }

    /**
     * Interrupts any running query, then clears JSPlugin state; the plugin field itself stays set.
     */
    protected void finish() {
        if (plugin != null) plugin.interruptQuery();
        JSPlugin.clear();

    }

    protected void onPause() {
    	if (plugin != null) plugin.interruptQuery();
    }
    
    protected void onDestroy() {
    	// Disconnects the shared sync service, not this view's plugin.
    	VobileSyncService.sharedService().disconnect();
    }
    
    protected void onResume() {
    	if (plugin != null) plugin.resumeHintQuery();
    }

    /**
     * Set by WebChromeHandler when the chooser opens; it is used and cleared once a result with
     * request code 1 arrives.
     */
    ValueCallback<Uri> fileCallback;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != 1) return;

        if (fileCallback == null) return;
        // A missing intent or any result code other than RESULT_OK gives null, which is still
        // delivered, so the callback is always answered.
        Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();

        fileCallback.onReceiveValue(result);
        fileCallback = null;
    }

    /**
     * Back is taken, in order, by closing a custom view, cancelling a plugin query, then the
     * overlay's own back handling; false means none of them took it.
     */
    protected boolean handleBackPressed() {
        if (controller != null && controller.hideCustomViewIfShown()) return true;
        if (plugin != null && plugin.cancelQuery()) return true;
        if (controller != null) return controller.handleBack();
        return false;
    }

    /**
     * Null until setup has created the overlay.
     */
    protected WebView internalWebview() {
        return (controller == null) ? null : controller.getWebView();
    }
}
