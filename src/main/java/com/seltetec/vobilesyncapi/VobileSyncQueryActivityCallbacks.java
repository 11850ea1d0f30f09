package com.seltetec.vobilesyncapi;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceView;

import org.json.JSONObject;

/**
 * Vobile Sync Query Callback functions.
 * Abstract functions must be implemented; all other functions are optional and do nothing by default.
 * <br><ul>
 * <li>
 *   For the "callback" functions in this class, corresponding Query Controller will be passed in as an argument.
 * </li>
 * <li>
 *  Query controller decides which callback function it will use to notify its progress.
 * </li>
 *  </ul>
 */
public abstract class VobileSyncQueryActivityCallbacks {

    /**
     * Vobile Sync Hint has been ingested
     */
    public static final String VobileSyncHintDidIngestNotification = "com.seltetec.vobilesyncapi.VobileSyncHintDidIngestNotification";
    /**
     * Vobile Sync Hint will be updated
     */
    public static final String VobileSyncHintWillUpdateNotification = "com.seltetec.vobilesyncapi.VobileSyncHintWillUpdateNotification";
    /**
     * Vobile Sync Hint has been updated
     */
    public static final String VobileSyncHintDidUpdateNotification = "com.seltetec.vobilesyncapi.VobileSyncHintDidUpdateNotification";
    /**
     * Vobile Sync Hint will be decrypted
     */
    public static final String VobileSyncHintWillDecryptNotification = "com.seltetec.vobilesyncapi.VobileSyncHintWillDecryptNotification";
    /**
     * Vobile Sync Hint has been decrypted
     */
    public static final String VobileSyncHintDidDecryptNotification = "com.seltetec.vobilesyncapi.VobileSyncHintDidDecryptNotification";
    /**
     * Vobile Sync Camera Zoom Changed
     */
    public static final String VobileSyncCameraZoomDidChangeNotification = "com.seltetec.vobilesyncapi.VobileSyncCameraZoomDidChangeNotification";

    /**
     * Convenience callback function for querys to report on when they have started.
     * @param query
     */
    public void didStartQuery(VobileSyncQuery query) {

    }

    /**
     * Convenience callback function for querys to report on the progress from the client side.
     * @param query
     * @param percentage
     */
    public void clientProgress(VobileSyncQuery query, int percentage) {

    }

    /**
     * Convenience callback function for querys to relay progress information from server side.
     * @param query
     * @param percentage
     */
    public void serverProgress(VobileSyncQuery query, int percentage) {

    }

    /**
     * This method and the other abstract methods must be implemented. Every other callback
     * defaults to doing nothing.
     */
    public abstract void queryDidTimeout(VobileSyncQuery query);

    /**
     * Convenience callback function for querys to report on when they have ended.
     * @param query
     * @param duration
     */
    public abstract void didEndQuery(VobileSyncQuery query, long duration);

    /**
     * The error carries both a numeric errorCode and a free-text description.
     */
    public abstract void didFailWithError(VobileSyncQuery query, VobileSyncError error);

    public abstract void didReceiveQueryResult(VobileSyncQuery query, JSONObject content);

    /**
     * A missing match has its own callback here, separate from didFailWithError.
     */
    public abstract void queryHadNoMatch(VobileSyncQuery query);

    /**
     * Camera surface view related callback
     */
    public Rect partialAreaForQuery(VobileSyncQuery query) {
        // The default is null. Callers must accept null from overriders as well.
        return null;
    }

    /**
     * This overload and the one taking a Camera are separate no-ops. Overriding one does not cause
     * the other to be called.
     */
    public void didInitializeCamera(VobileSyncQuery query) {

    }

    public void didInitializeCamera(VobileSyncQuery query, Camera camera) {

    }

    /**
     * The default returns null, so no preview view is supplied unless this is overridden.
     */
    public SurfaceView cameraPreview(VobileSyncQuery query) {
        return null;
    }

    /**
     * On sync with a user interval
     */
    public void didSync(VobileSyncQuery query, VobileSyncQuerySyncAccuracy accuracy, double millisecondDrift, JSONObject object) {

    }

    /**
     * Audio related callbacks
     */
    public void didInitializeAudioWithQuery(VobileSyncQuery query) {

    }

    /**
     * No range for value is enforced by this class.
     */
    public void didUpdateAudioMetering(VobileSyncQuery query, float value) {

    }

    /**
     * Image capturing related callbacks
     */
    public void didCaptureImage(VobileSyncQuery query, Bitmap image) {

    }
}
