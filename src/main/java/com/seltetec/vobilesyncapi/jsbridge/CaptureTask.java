/*
 * Runs on the UI thread after an image is captured. It hides the crop view and controls, then
 * sends the bitmap to the page as a PNG data URL through imageCaptured. It then starts the query
 * in IMAGE mode or stops it in IMAGE_CAPTURE_ONLY mode.
 */
package com.seltetec.vobilesyncapi.jsbridge;

import android.graphics.Bitmap;
import android.util.Base64;
import android.view.View;

import com.seltetec.vobilesyncapi.VobileSyncQuery;

import java.io.ByteArrayOutputStream;

final class CaptureTask implements Runnable {
    private QueryCallbacks callbacks;
    private Bitmap image;
    private VobileSyncQuery query;

    CaptureTask(QueryCallbacks callbacks, Bitmap image, VobileSyncQuery q) {
        this.callbacks = callbacks;
        this.image = image;
        query = q;
    }

    @Override
    public final void run() {
        if (this.callbacks.owner.instance != null) {
            ((PreviewControls) this.callbacks.owner.instance).getCropView()
                    .setVisibility(View.INVISIBLE);
            ((PreviewControls) this.callbacks.owner.instance)
                    .hideControls();
        }

        // PNG is lossless, so the quality value 100 has no effect. NO_WRAP keeps the Base64 text
        // on one line so it stays valid inside the single-quoted JS argument.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        this.image.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] imgData = baos.toByteArray();
        String base64 = Base64.encodeToString(imgData, Base64.NO_WRAP);
        this.callbacks.owner.runJS(WebSyncPlugin.buildJsCall("imageCaptured",
                "imageCaptured('data:image/png;base64," + base64 + "')"));

        // In NORMAL mode neither branch runs, so the query is left as it is.
        if (this.callbacks.owner.mode == WebSyncPlugin.CaptureMode.IMAGE) {
            this.query.startQuery();
        } else if (this.callbacks.owner.mode == WebSyncPlugin.CaptureMode.IMAGE_CAPTURE_ONLY) {
            this.query.stopQuery();
        }
    }
}
