/*
 * Configures an Android camera to show its preview on a given SurfaceView, and starts the preview
 * once a drawing surface exists. startPreview chooses the picture and preview sizes, sets the
 * display rotation and registers this object as the holder's callback. surfaceCreated then binds
 * the surface, starts the preview and calls the completion callback. The chosen picture size is
 * kept for the width and height getters, and release or loss of the surface stops the preview.
 */
package com.seltetec.vobilesyncapi.utilities.avprocessor;

import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.seltetec.vobilesyncapi.internal.BaseQuery;

import java.io.IOException;

/**
 * Shows the camera preview on the query's SurfaceView: the largest picture size, the preview size
 * nearest its aspect, the display orientation; once the preview runs the query's completion
 * callback is called.
 */
public final class CameraPreview implements SurfaceHolder.Callback {
    private final SurfaceView view;
    private final BaseQuery.CompletionCallback completion;
    private final Camera camera;
    private final int cameraId;
    /**
     * Stays null until startPreview runs, so the two getters are only valid after it.
     */
    private Camera.Size pictureSize;

    public CameraPreview(SurfaceView view, BaseQuery.CompletionCallback completion, Camera camera, int cameraId) {
        this.view = view;
        this.completion = completion;
        this.camera = camera;
        this.cameraId = cameraId;
    }

    public void startPreview() {
        Camera.Parameters parameters = camera.getParameters();
        // Keeps the size with the largest area; only a strictly larger area replaces the current
        // choice, so on a tie the earlier size stays.
        for (Camera.Size size : parameters.getSupportedPictureSizes())
            if (pictureSize == null || size.width * size.height > pictureSize.width * pictureSize.height) pictureSize = size;
        Camera.Size previewSize = null;
        // Picks the preview size whose width/height ratio is closest to the picture's. For a 4:3
        // picture, 640x480 (ratio 1.333) beats 1280x720 (ratio 1.778). On a tie the earlier size
        // stays.
        for (Camera.Size size : parameters.getSupportedPreviewSizes())
            if (previewSize == null || Math.abs((float) size.width / size.height - (float) pictureSize.width / pictureSize.height)
                    < Math.abs((float) previewSize.width / previewSize.height - (float) pictureSize.width / pictureSize.height)) previewSize = size;
        parameters.setPictureSize(pictureSize.width, pictureSize.height);
        parameters.setPreviewSize(previewSize.width, previewSize.height);
        camera.setParameters(parameters);
        camera.setDisplayOrientation(displayOrientation());
        SurfaceHolder holder = view.getHolder();
        holder.addCallback(this);
        // An existing surface does not fire surfaceCreated again, so the preview is started
        // directly here.
        if (holder.getSurface() != null && holder.getSurface().isValid()) surfaceCreated(holder);
    }

    public void release() {
        view.getHolder().removeCallback(this);
        camera.stopPreview();
    }

    public int getPictureWidth() {
        return pictureSize.width;
    }

    public int getPictureHeight() {
        return pictureSize.height;
    }

    /**
     * Combines the sensor mounting angle with the screen rotation, and mirrors the result for a
     * front camera. A back camera mounted at 90 with the screen at rotation 0 gives 90. A front
     * camera at 270 with the screen at 90 gives (360 - 360 % 360) % 360 = 0.
     */
    private int displayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int rotation = ((WindowManager) view.getContext().getSystemService(android.content.Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        int degrees = rotation == Surface.ROTATION_90 ? 90 : rotation == Surface.ROTATION_180 ? 180 : rotation == Surface.ROTATION_270 ? 270 : 0;
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? (360 - (info.orientation + degrees) % 360) % 360 : (info.orientation - degrees + 360) % 360;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            completion.onComplete();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The callback stays registered after this, so a new surface starts the preview again
        // through surfaceCreated; only release removes it.
        camera.stopPreview();
    }
}
