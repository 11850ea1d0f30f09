/*
 * Receives the query library's lifecycle callbacks and turns each one into a call on the page's
 * callback object through the owning plugin. It keeps the preview overlay in step: it shows the
 * crop view and controls once the camera is ready, supplies the preview surface and crop rectangle
 * to the query, and hides everything when the query ends. Starting a query subscribes the plugin
 * to live-hint notifications, and ending it unsubscribes the plugin. Both also drop any hint
 * broadcast receivers that are still registered. View work after a capture or at the end is posted
 * to the UI thread as CaptureTask or QueryEndedTask.
 */
package com.seltetec.vobilesyncapi.jsbridge;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.SurfaceView;
import android.view.View;

import com.seltetec.vobilesyncapi.VobileSyncError;
import com.seltetec.vobilesyncapi.VobileSyncQuery;
import com.seltetec.vobilesyncapi.VobileSyncQueryActivityCallbacks;
import com.seltetec.vobilesyncapi.utilities.ObserverHub;

import org.json.JSONObject;

/**
 * Methods will be invoked during query.
 */
final class QueryCallbacks extends VobileSyncQueryActivityCallbacks {
    /**
     * Plugin whose shared fields these callbacks read and write: instance, mode, queryType, query,
     * the receivers and setupPending.
     */
    final WebSyncPlugin owner;

    QueryCallbacks(WebSyncPlugin owner) {
        this.owner = owner;
    }

    @Override
    public final void didStartQuery(VobileSyncQuery paramVobileSyncQuery) {
        this.owner.runJS(WebSyncPlugin.buildJsCall("queryStarted", "queryStarted()"));
        // While subscribed, update turns LiveHintAcquiredNotification messages into hintDownloaded
        // calls; didEndQuery ends the subscription.
        ObserverHub.getInstance().subscribe(
                "LiveHintAcquiredNotification", this.owner);

        // The hint receivers registered by QueryStarter are unregistered once the query starts, so
        // hint-update broadcasts reach the page only between setup and start. Each field is nulled
        // so that later cleanup does not unregister it again.
        if (this.owner.instance != null) {
            // Any exception from unregistering is caught and discarded, so the start of the query
            // goes on.
            try {
                if (this.owner.willUpdateReceiver != null) {
                    this.owner.instance.getContext().unregisterReceiver(
                            this.owner.willUpdateReceiver);
                    this.owner.willUpdateReceiver = null;
                }

                if (this.owner.didUpdateReceiver != null) {
                    this.owner.instance.getContext().unregisterReceiver(
                            this.owner.didUpdateReceiver);
                    this.owner.didUpdateReceiver = null;
                }
            } catch (Exception exception) {
                exception.getLocalizedMessage();
            }
        }
    }

    @Override
    public final void didReceiveQueryResult(VobileSyncQuery query,
                                            JSONObject matchResults) {
        // Sends the query type and the match JSON as two escaped string arguments; for an image
        // query the page receives match('image', '{...}').
        this.owner.runJS(WebSyncPlugin.buildJsCall("match", "match('"
                + WebSyncPlugin.escapeJs(owner.queryType) + "', '"
                + WebSyncPlugin.escapeJs(matchResults.toString()) + "')"));
        if (this.owner.instance != null) {
            ((PreviewControls) this.owner.instance).flashSpinForResult();
        }
    }

    @Override
    public final void queryDidTimeout(VobileSyncQuery query) {
        this.owner.runJS(WebSyncPlugin.buildJsCall("timeout", "timeout('"
                + WebSyncPlugin.escapeJs(this.owner.queryType) + "')"));
    }

    @Override
    public final void queryHadNoMatch(VobileSyncQuery query) {
        this.owner.runJS(WebSyncPlugin.buildJsCall("nomatch", "nomatch('"
                + WebSyncPlugin.escapeJs(this.owner.queryType) + "')"));
    }

    @Override
    public final void didEndQuery(VobileSyncQuery query, long duration) {
        ObserverHub.getInstance().unsubscribe("LiveHintAcquiredNotification",
                this.owner);

        // Unregisters any hint receivers still held; fields already nulled by didStartQuery are
        // skipped.
        if (this.owner.instance != null) {
            if (this.owner.willUpdateReceiver != null) {
                this.owner.instance.getContext().unregisterReceiver(
                        this.owner.willUpdateReceiver);
                this.owner.willUpdateReceiver = null;
            }

            if (this.owner.didUpdateReceiver != null) {
                this.owner.instance.getContext().unregisterReceiver(
                        this.owner.didUpdateReceiver);
                this.owner.didUpdateReceiver = null;
            }
        }

        // Views are hidden and query, setupPending and mode are reset inside QueryEndedTask on the
        // UI thread, so query stays non-null until that task runs.
        this.owner.runOnUiThread(new QueryEndedTask(this, duration));
    }

    @Override
    public final void didFailWithError(VobileSyncQuery query, VobileSyncError error) {
        this.owner.notifyError(error.errorCode, error.description);
        // Only in IMAGE mode is the failing query also stopped; in other modes it is left as is
        // after the error reaches the page.
        if (this.owner.mode == WebSyncPlugin.CaptureMode.IMAGE) {
            query.stopQuery();
        }
    }

    @Override
    public final void didInitializeCamera(VobileSyncQuery query) {
        if (this.owner.instance != null) {
            ((PreviewControls) this.owner.instance).getCropView()
                    .setVisibility(View.VISIBLE);
            // Whether cropping is enabled follows previewCropEnabled, which enablePreviewCrop sets
            // before setup.
            if (this.owner.previewCropEnabled) {
                ((PreviewControls) this.owner.instance).getCropView().setCropEnabled(
                        true);
            } else {
                ((PreviewControls) this.owner.instance).getCropView().setCropEnabled(
                        false);
            }
            ((PreviewControls) this.owner.instance)
                    .showControls();
        }
        // Clearing setupPending lets setupTypeAndLive accept a new request; the page then gets
        // prepareSuccess with the query type.
        this.owner.setupPending = false;
        this.owner.runJS(WebSyncPlugin.buildJsCall("prepareSuccess",
                "prepareSuccess('" + WebSyncPlugin.escapeJs(this.owner.queryType) + "')"));
    }

    @Override
    public final void didInitializeAudioWithQuery(VobileSyncQuery query) {
        // Same completion step as didInitializeCamera, without touching any preview views.
        this.owner.setupPending = false;
        this.owner.runJS(WebSyncPlugin.buildJsCall("prepareSuccess",
                "prepareSuccess('" + WebSyncPlugin.escapeJs(this.owner.queryType) + "')"));
    }

    @Override
    public final void didCaptureImage(VobileSyncQuery query,
                                      Bitmap image) {
        // Capture handling changes views, so it is posted to the UI thread.
        this.owner.runOnUiThread(new CaptureTask(this, image, query));
    }

    /**
     * Audio level updates are ignored and nothing is sent to the page.
     */
    @Override
    public final void didUpdateAudioMetering(VobileSyncQuery paramVobileSyncQuery,
                                             float paramFloat) {
    }

    @Override
    public final Rect partialAreaForQuery(VobileSyncQuery paramVobileSyncQuery) {
        // The crop view's current rectangle is the area the query uses; with no preview instance,
        // null is returned.
        if (this.owner.instance != null) {
            return ((PreviewControls) this.owner.instance).getCropView().cropRect;
        } else {
            return null;
        }
    }

    @Override
    public final SurfaceView cameraPreview(VobileSyncQuery paramVobileSyncQuery) {
        // The preview surface is made visible before it is handed to the query; null is returned
        // when there is no preview instance.
        if (this.owner.instance != null) {
            ((PreviewControls) this.owner.instance).getPreview()
                    .setVisibility(View.VISIBLE);
            return ((PreviewControls) this.owner.instance).getPreview();
        } else {
            return null;
        }
    }

    @Override
    public final void serverProgress(VobileSyncQuery paramVobileSyncQuery,
                                     int progress) {
        // The progress value is sent as a quoted string, for example progress('40').
        String callback = WebSyncPlugin.buildJsCall("progress",
                "progress('" + progress + "')");
        this.owner.runJS(callback);
    }
}
