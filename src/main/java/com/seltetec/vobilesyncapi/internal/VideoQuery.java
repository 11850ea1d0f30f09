/*
 * Runs a query by sampling camera frames and uploading them one at a time. initialize opens the
 * configured camera and starts a CameraPreview on the host's SurfaceView; startQuery autofocuses,
 * then arms a one-shot preview callback. Each frame is cropped to the query area, turned into a
 * JPEG or LUT sample and submitted; a successful upload counts the sample, posts progress, and
 * either ends with a timeout at the configured duration or arms the next capture at least
 * captureIntervalMs after the last frame. Pause cancels the result listener and uploader, resume
 * re-arms capture, and releaseCamera cancels any pending delayed capture before freeing the
 * camera.
 */
package com.seltetec.vobilesyncapi.internal;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.view.SurfaceView;

import com.seltetec.vobilesyncapi.VobileSyncError;
import com.seltetec.vobilesyncapi.VobileSyncErrorCode;
import com.seltetec.vobilesyncapi.VobileSyncQuery;
import com.seltetec.vobilesyncapi.VobileSyncQueryActivityCallbacks;
import com.seltetec.vobilesyncapi.VobileSyncService;
import com.seltetec.vobilesyncapi.query.QuerySampleSubmitter;
import com.seltetec.vobilesyncapi.utilities.MediaFileUtils;
import com.seltetec.vobilesyncapi.utilities.avprocessor.CameraPreview;
import com.seltetec.vobilesyncapi.utilities.config.QueryConfiguration;
import com.seltetec.vobilesyncapi.utilities.config.SyncFlagsLow;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;

public final class VideoQuery extends VobileSyncQuery implements BaseQuery.CompletionCallback {

    protected Camera camera;

    /**
     * Minimum spacing between frame captures in milliseconds, measured from lastFrameTime.
     */
    private final int captureIntervalMs = 1000;
    /**
     * Set when a frame is handled; read after that frame's upload to time the next capture.
     */
    private Date lastFrameTime;
    private CameraPreview processor;
    private PreviewFrameHandler previewCallback;

    public VideoQuery(String identifier, QueryConfiguration configuration, VobileSyncQueryActivityCallbacks callbacks) {
        super(identifier, configuration, callbacks);
    }

    /**
     * Reports MSG_TAG_ERR and stops when the host gives no preview surface or the device has no
     * camera. Any camera already held is released before the configured camera is opened.
     */
    @Override
    public final void initialize() {
        SurfaceView preview = this.callbacks.cameraPreview(this);
        if (preview == null) {
            this.sendMessage(MessageTag.MSG_TAG_ERR, new VobileSyncError(VobileSyncErrorCode.VobileSyncQueryNotReady, "No camera preview provided."));
            return;
        }
        if (Camera.getNumberOfCameras() <= 0) {
            this.sendMessage(MessageTag.MSG_TAG_ERR, new VobileSyncError(VobileSyncErrorCode.VobileSyncQueryNotReady, "No camera."));
            return;
        }
        // The outer catch covers a RuntimeException from releaseCamera itself and reports its
        // message.
        try {
            this.releaseCamera();
            // An open or preview failure releases whatever was opened, so a half-set-up camera is
            // not left held.
            try {
                this.camera = Camera.open(this.configuration.getCameraId());
                this.processor = new CameraPreview(preview, this, this.camera, this.configuration.getCameraId());
                this.processor.startPreview();
            } catch (RuntimeException e) {
                this.releaseCamera();
                this.sendMessage(MessageTag.MSG_TAG_ERR, new VobileSyncError(VobileSyncErrorCode.VobileSyncQueryNotReady, "Cannot open camera."));
            }
        } catch (RuntimeException e) {
            this.sendMessage(MessageTag.MSG_TAG_ERR, new VobileSyncError(VobileSyncErrorCode.VobileSyncQueryNotReady, e.getMessage()));
        }
    }

    /**
     * Resets the sample count for a new run. Capture is armed from the autofocus callback, or
     * straight away if autofocus throws, so a failing autofocus still starts sampling.
     */
    @Override
    public final void startQuery() {
        super.startQuery();
        this.sampleIndex = 0;
        try {
            // Any focus run already in progress is cancelled before a new one starts.
            this.camera.cancelAutoFocus();
            final VideoQuery owner = this;
            this.camera.autoFocus(
                    new Camera.AutoFocusCallback() {
                        @Override
                        public final void onAutoFocus(boolean success, Camera camera) {
                            camera.cancelAutoFocus();
                            owner.armPreviewCallback();
                        }
                    });
        } catch (RuntimeException e) {
            this.armPreviewCallback();
        }
        this.listenQueryResult();
        this.sendEmptyMessage(MessageTag.MSG_TAG_QUERY_STARTED);
    }

    /**
     * Only a QUERYING query pauses; pending network work is cancelled, but the listener and
     * uploader objects are kept for resume.
     */
    @Override
    public final void pauseQuery() {
        if (this.queryStatus == BaseQuery.QueryStatus.QUERYING) {
            this.queryStatus = BaseQuery.QueryStatus.PAUSED;
            if (this.resultListener != null) {
                this.resultListener.cancel();
            }
            if (this.sampleUploader != null) {
                this.sampleUploader.cancel();
            }
        }
    }

    /**
     * Resume re-arms one frame capture and restarts result listening; a frame that arrived during
     * the pause was dropped by the QUERYING check in onPreviewFrame.
     */
    @Override
    public final void resumeQuery() {
        if (this.queryStatus == BaseQuery.QueryStatus.PAUSED) {
            this.queryStatus = BaseQuery.QueryStatus.QUERYING;
            this.armPreviewCallback();
            this.listenQueryResult();
        }
    }

    /**
     * releasingResources stays raised for the whole teardown so handleMessage skips the camera
     * callback meanwhile; the listener and uploader are cancelled and dropped, unlike in
     * pauseQuery.
     */
    @Override
    protected final void clearResources() {
        this.releasingResources = true;
        this.releaseCamera();
        if (this.resultListener != null) {
            this.resultListener.cancel();
            this.resultListener = null;
        }
        if (this.sampleUploader != null) {
            this.sampleUploader.cancel();
            this.sampleUploader = null;
        }
        this.releasingResources = false;
    }

    /**
     * Base handling runs first. CAMERA_CONNECTED always calls the one-argument didInitializeCamera
     * and adds the camera form only when a camera is open and resources are not being released;
     * DELAY_CAPTURE is the delayed re-arm posted after an upload.
     */
    @Override
    protected final void handleMessage(MessageTag tag, Object payload) {
        super.handleMessage(tag, payload);
        switch (tag) {
            case MSG_TAG_CAMERA_CONNECTED:
                this.callbacks.didInitializeCamera(this);
                if (!this.releasingResources && this.camera != null) {
                    this.callbacks.didInitializeCamera(this, this.camera);
                }
                break;
            case MSG_TAG_DELAY_CAPTURE:
                this.armPreviewCallback();
                break;
            default:
                break;
        }
    }

    /**
     * The delayed capture message is cancelled first so no capture is armed after the camera is
     * gone. Teardown errors are ignored, and camera is nulled in finally whatever happens.
     */
    private void releaseCamera() {
        this.cancelMessage(MessageTag.MSG_TAG_DELAY_CAPTURE);
        if (this.camera != null) {
            try {
                this.camera.cancelAutoFocus();
                this.camera.setPreviewCallback(null);
                this.camera.stopPreview();
                this.camera.release();
            } catch (Exception e) { } finally {
                this.camera = null;
            }
        }
        if (this.processor != null) {
            this.processor.release();
            this.processor = null;
        }
    }

    // Requests a single preview frame; the next capture is scheduled after each upload.
    private void armPreviewCallback() {
        // No-op without a camera; one handler instance is reused for every capture.
        if (this.camera != null) {
            if (this.previewCallback == null) {
                this.previewCallback = new PreviewFrameHandler();
            }
            this.camera.setOneShotPreviewCallback(this.previewCallback);
        }
    }

    /**
     * Completion callback: returns status to IDLE and posts CAMERA_CONNECTED, which handleMessage
     * turns into didInitializeCamera calls.
     */
    @Override
    public final void onComplete() {
        this.queryStatus = BaseQuery.QueryStatus.IDLE;
        this.sendEmptyMessage(MessageTag.MSG_TAG_CAMERA_CONNECTED);
    }
    /**
     * Handles each one-shot frame: compress, crop, build a sample and upload it, with the upload
     * callback scheduling the next capture.
     */
    final class PreviewFrameHandler implements Camera.PreviewCallback {
        @Override
        public final void onPreviewFrame(byte[] data, Camera camera) {
            // Frames arriving while paused or idle are dropped without re-arming.
            if (VideoQuery.this.queryStatus == BaseQuery.QueryStatus.QUERYING) {
                VideoQuery.this.lastFrameTime = new Date();
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                Camera.Parameters parameters = camera.getParameters();
                int format = parameters.getPreviewFormat();
                // Width and height stay 0 when the camera reports no preview size.
                int width = 0, height = 0;
                if (parameters.getPreviewSize() != null) {
                    width = parameters.getPreviewSize().width;
                    height = parameters.getPreviewSize().height;
                }
                new StringBuilder("Data size: ").append(data.length);
                MediaFileUtils.logMemoryInfo();
                YuvImage yuv = new YuvImage(data, format, width, height, null);
                // The whole raw frame is encoded at JPEG quality 50 before cropping.
                yuv.compressToJpeg(new Rect(0, 0, width, height), 50, os);
                SurfaceView surfaceView = VideoQuery.this.callbacks.cameraPreview(VideoQuery.this);
                new StringBuilder("getPictureWidth: ").append(VideoQuery.this.processor.getPictureWidth()).append(" getFrameWidth: ").append(surfaceView.getWidth());
                new StringBuilder("getPictureHeight: ").append(VideoQuery.this.processor.getPictureHeight()).append(" getFrameHeight: ").append(surfaceView.getHeight());
                Rect rect = VideoQuery.this.callbacks.partialAreaForQuery(VideoQuery.this);
                if (rect != null) {
                    // Scale the requested area from view coordinates to picture coordinates.
                    new StringBuilder("partialRect: ").append(rect.toString());
                    // Picture height over view width is the default scale; when the picture is
                    // relatively narrower than the view, picture width over view height is used.
                    // For a 1280 by 720 picture in a 1080 by 2000 view, 1.778 < 1.852, so scale =
                    // 1280/2000 = 0.64 and a rect of 100,200,500,600 becomes 64,128,320,384.
                    float scale = (float) VideoQuery.this.processor.getPictureHeight() / surfaceView.getWidth();
                    if (((float) VideoQuery.this.processor.getPictureWidth()) / VideoQuery.this.processor.getPictureHeight() < ((float) surfaceView.getHeight()) / surfaceView.getWidth()) {
                        scale = ((float) VideoQuery.this.processor.getPictureWidth()) / surfaceView.getHeight();
                    }
                    rect.set((int) (scale * rect.left), (int) (scale * rect.top), (int) (scale * rect.right), (int) (scale * rect.bottom));
                } else {
                    // No area given: use the part of the picture that matches the view's aspect ratio.
                    rect = new Rect();
                    // Width and height are swapped against the picture's, so the view's width
                    // pairs with the picture height. For a 1280 by 720 picture in a 1080 by 1800
                    // view, 1.778 > 1.667, so rectHeight = 720*1800/1080 = 1200 and the rect is
                    // 0,0,720,1200.
                    int rectWidth = VideoQuery.this.processor.getPictureHeight();
                    int rectHeight = VideoQuery.this.processor.getPictureWidth();
                    if (((float) VideoQuery.this.processor.getPictureWidth()) / VideoQuery.this.processor.getPictureHeight() > ((float) surfaceView.getHeight()) / surfaceView.getWidth()) {
                        rectHeight = (int) ((float) VideoQuery.this.processor.getPictureHeight() * surfaceView.getHeight() / surfaceView.getWidth());
                    } else {
                        rectWidth = (int) ((float) VideoQuery.this.processor.getPictureWidth() * surfaceView.getWidth() / surfaceView.getHeight());
                    }
                    rect.set(0, 0, rectWidth, rectHeight);
                }
                new StringBuilder("rect: ").append(rect.toString());
                // A null bitmap ends this frame with ImageNotTaken, and with no upload callback no
                // further capture is armed.
                Bitmap bmp = MediaFileUtils.decodeSampledBitmap(os.toByteArray(), width, height, rect);
                if (bmp != null) {
                    byte[] sample = null;
                    // FLAG_DNA uploads a generateLut sample instead of a quality-50 JPEG.
                    if (VideoQuery.this.configuration.getFlags() == SyncFlagsLow.FLAG_DNA) {
                        sample = MediaFileUtils.generateLut(VobileSyncService.sharedService().getContext(), bmp);
                    } else {
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        bmp.compress(Bitmap.CompressFormat.JPEG, 50, byteArrayOutputStream);
                        sample = byteArrayOutputStream.toByteArray();
                        // The sample bytes were already copied out by toByteArray before the
                        // stream is closed.
                        try {
                            byteArrayOutputStream.flush();
                            byteArrayOutputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if(sample != null) {
                        // The uploader is created on first use and reused across frames until
                        // clearResources drops it.
                        if(VideoQuery.this.sampleUploader == null) {
                            VideoQuery.this.sampleUploader = new QuerySampleSubmitter();
                        }
                        final PreviewFrameHandler handler = this;
                        VideoQuery.this.sampleUploader.submitSamples(sample, VideoQuery.this.requestID, VideoQuery.this.configuration, new Date(),
                                new QuerySampleSubmitter.SampleCountCallback() {
                                    @Override
                                    public final void onResult(int progress, Exception error) {
                                        // An upload error is reported and no next capture is
                                        // armed.
                                        if (error != null) {
                                            handler.outer().sendMessage(MessageTag.MSG_TAG_ERR, new VobileSyncError(VobileSyncErrorCode.VobileSyncQueryUploadFailed, error.getMessage()));
                                        } else {
                                            // sampleIndex counts successful uploads and drives the
                                            // duration limit below.
                                            handler.outer().sampleIndex++;
                                            if (handler.outer().queryStatus == BaseQuery.QueryStatus.QUERYING) {
                                                handler.outer().sendMessage(MessageTag.MSG_TAG_QUERY_CLIENT_PROGRESS, handler.outer().sampleIndex);
                                            }
                                            if (handler.outer().queryStatus == BaseQuery.QueryStatus.QUERYING) {
                                                handler.outer().sendMessage(MessageTag.MSG_TAG_QUERY_SERVER_PROGRESS, progress);
                                                // A duration of 0 means no limit. With duration 10,
                                                // the tenth successful upload posts QUERY_TIMEOUT
                                                // and capture stops; counts past 10 also stop,
                                                // without a second timeout.
                                                if (handler.outer().sampleIndex >= handler.outer().configuration.getDuration() && handler.outer().configuration.getDuration() != 0) {
                                                    if (handler.outer().sampleIndex == handler.outer().configuration.getDuration() && handler.outer().sampleIndex != 0) {
                                                        handler.outer().sendEmptyMessage(MessageTag.MSG_TAG_QUERY_TIMEOUT);
                                                    }
                                                } else {
                                                    // Capture the next frame no sooner than the capture interval after the last one.
                                                    long delta = new Date().getTime() - handler.outer().lastFrameTime.getTime();
                                                    // For example, an upload finishing 400 ms after its
                                                    // frame posts DELAY_CAPTURE for 600 ms, while one
                                                    // finishing 1200 ms after arms capture at once.
                                                    if (delta >= handler.outer().captureIntervalMs) {
                                                        handler.outer().armPreviewCallback();
                                                    } else {
                                                        handler.outer().sendMessageDelayed(MessageTag.MSG_TAG_DELAY_CAPTURE, null, (int) (handler.outer().captureIntervalMs - delta));
                                                    }
                                                }
                                            }
                                        }
                                    }
                                });
                    } else {
                        VideoQuery.this.sendMessage(MessageTag.MSG_TAG_ERR, new VobileSyncError(VobileSyncErrorCode.VobileSyncQueryImageNotTaken, "Image compression failed."));
                    }
                } else {
                    VideoQuery.this.sendMessage(MessageTag.MSG_TAG_ERR, new VobileSyncError(VobileSyncErrorCode.VobileSyncQueryImageNotTaken, "Image capture failed."));
                }
                // The frame's JPEG stream is closed whichever path the frame took.
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Lets the anonymous upload callback reach the enclosing query through the handler.
         */
        final VideoQuery outer() {
            return VideoQuery.this;
        }
        
    }
}
