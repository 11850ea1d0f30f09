/*
 * Runs on the UI thread after a query ends. It resets the crop rectangle, hides the crop view, the
 * preview and the controls, and reports the query's duration to the page. It then clears the
 * plugin's query state.
 */
package com.seltetec.vobilesyncapi.jsbridge;

import android.view.View;

final class QueryEndedTask implements Runnable {
    private QueryCallbacks callbacks;
    private long elapsed;

    QueryEndedTask(QueryCallbacks callbacks, long l) {
        this.callbacks = callbacks;
        elapsed = l;
    }

    @Override
    public final void run() {
        if (this.callbacks.owner.instance != null) {
            ((PreviewControls) this.callbacks.owner.instance).getCropView()
                    .resetCropRect();
            ((PreviewControls) this.callbacks.owner.instance).getCropView()
                    .setVisibility(View.INVISIBLE);
            ((PreviewControls) this.callbacks.owner.instance).getPreview()
                    .setVisibility(View.INVISIBLE);
            ((PreviewControls) this.callbacks.owner.instance)
                    .hideControls();
        }

        // elapsed is taken as milliseconds and sent as seconds, so 2500 becomes queryEnded('2.5').
        this.callbacks.owner.runJS(WebSyncPlugin.buildJsCall("queryEnded",
                "queryEnded('" + ((float) this.elapsed / 1000) + "')"));
        // Clearing query and setupPending allows a new setupTypeAndLive. Mode falls back to NORMAL
        // except for IMAGE_CAPTURE_ONLY, which is kept because only connect sets it.
        this.callbacks.owner.query = null;
        this.callbacks.owner.setupPending = false;
        if (this.callbacks.owner.mode == WebSyncPlugin.CaptureMode.IMAGE_CAPTURE_ONLY) {
            // don't reset
        } else {
            this.callbacks.owner.mode = WebSyncPlugin.CaptureMode.NORMAL;
        }
    }
}
