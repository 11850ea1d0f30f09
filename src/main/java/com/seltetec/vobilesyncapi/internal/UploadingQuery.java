/*
 * Runs an audio query that records and AAC-encodes through an AudioQueryWorker, then uploads
 * encoded slices one at a time. startQuery works only from IDLE: it activates the encoder,
 * launches an upload thread and starts listening for results. Pause deactivates the encoder and
 * cancels the listener; resume starts a fresh upload thread. Each thread belongs to an upload
 * generation and exits once a newer generation begins or the status leaves QUERYING. uploadPending
 * makes each thread take a new slice only after the previous submission succeeded.
 */
package com.seltetec.vobilesyncapi.internal;

import com.seltetec.vobilesyncapi.VobileSyncError;
import com.seltetec.vobilesyncapi.VobileSyncErrorCode;
import com.seltetec.vobilesyncapi.VobileSyncQuery;
import com.seltetec.vobilesyncapi.VobileSyncQueryActivityCallbacks;
import com.seltetec.vobilesyncapi.internal.BaseQuery.QueryStatus;
import com.seltetec.vobilesyncapi.query.QuerySampleSubmitter;
import com.seltetec.vobilesyncapi.utilities.avprocessor.EncodingMode;
import com.seltetec.vobilesyncapi.utilities.config.QueryConfiguration;

import java.util.Date;

/**
 * Query based on uploading audio.
 */
final public class UploadingQuery extends VobileSyncQuery {

    /**
     * Volatile because the upload thread and the submission callback both read and write it.
     */
    volatile boolean uploadPending;
    /** Identifies the current upload thread. An older thread exits once this changes. */
    private volatile int uploadGeneration;
    /**
     * Created in a field initializer, so the worker receives this before the constructor body
     * runs.
     */
    AudioQueryWorker processor = new AudioQueryWorker(this);

    public UploadingQuery(String requestId, QueryConfiguration config, VobileSyncQueryActivityCallbacks callbacks) {
        super(requestId, config, callbacks);
    }

    @Override
    public final void initialize() {
        // The sample bounds are zero because the AAC path in the worker does not use them.
        processor.startProcessing(EncodingMode.AAC, null, 0, 0);
    }

    @Override
    public final void startQuery() {
        // The status is read before super.startQuery. If it was not IDLE, the method returns
        // before any thread or listener starts.
        boolean wasIdle = queryStatus == QueryStatus.IDLE;
        super.startQuery();
        if (!wasIdle) {
            return;
        }
        // Reset so client progress counts from 1 again for the new run.
        sampleIndex = 0;

        processor.setActive(true);

        startUpload();
        listenQueryResult();
        sendEmptyMessage(MessageTag.MSG_TAG_QUERY_STARTED);
    }

    @Override
    public final void pauseQuery() {
        if (queryStatus != QueryStatus.QUERYING) {
            return;
        }

        queryStatus = QueryStatus.PAUSED;
        // The upload thread ends by itself, because its loop requires QUERYING.
        processor.setActive(false);

        if (resultListener != null) {
            resultListener.cancel();
        }
    }

    @Override
    public final void resumeQuery() {
        if (queryStatus != QueryStatus.PAUSED) {
            return;
        }

        queryStatus = QueryStatus.QUERYING;
        processor.setActive(true);

        // Starts a new generation. A thread left from before the pause fails its generation check
        // and returns.
        startUpload();
        listenQueryResult();
    }

    @Override
    protected final void clearResources() {
        // Cleared first so a running upload thread takes no further slice.
        uploadPending = false;
        processor.stopProcessing();

        if (resultListener != null) {
            resultListener.cancel();
            resultListener = null;
        }

        if (sampleUploader != null) {
            sampleUploader.cancel();
            sampleUploader = null;
        }
    }

    @Override
    protected final void handleMessage(MessageTag what, Object data) {
        super.handleMessage(what, data);
        switch (what) {
            case MSG_TAG_AUDIO_INITED:
                callbacks.didInitializeAudioWithQuery(this);
                break;
            case MSG_TAG_AUDIO_METERING:
                callbacks.didUpdateAudioMetering(this, (Float) data);
                break;
            default:
                break;
        }
    }

    private void startUpload() {
        uploadPending = true;
        // The first start gives generation 1 and a resume gives 2. A thread holding 1 then fails
        // either the loop test or the check after taking a slice.
        final int generation = ++uploadGeneration;

        if (sampleUploader == null) {
            sampleUploader = new QuerySampleSubmitter();
        }

        new Thread() {
            @Override
            public final void run() {
                while (queryStatus == QueryStatus.QUERYING && generation == uploadGeneration) {
                    if (!uploadPending) {
                        // Spins without sleeping while waiting for the previous submission's
                        // callback to set the flag again.
                        continue;
                    }
                    // upload slice.
                    byte[] slice = (byte[]) processor.getProcessor().takeResult();
                    // Rechecked after taking the slice, because a pause and resume may have
                    // started a newer thread in the meantime. The older thread then drops its
                    // slice and exits.
                    if (generation != uploadGeneration) {
                        return;
                    }
                    // Cleared before submitting, so no second slice is taken until this submission
                    // succeeds.
                    uploadPending = false;
                    // Read once into a local, because clearResources can null the field from
                    // another thread.
                    QuerySampleSubmitter uploader = sampleUploader;
                    if (uploader == null) {
                        continue;
                    }

                    uploader.submitSamples(slice, requestID, configuration, new Date(), new QuerySampleSubmitter.SampleCountCallback() {
                        @Override
                        public void onResult(int serverIndex, Exception e) {

                            // After an error uploadPending stays false, so this thread uploads
                            // nothing more and spins until the status or generation changes.
                            if (e != null) {
                                // error occurred
                                if (queryStatus == QueryStatus.QUERYING) {
                                    sendMessage(MessageTag.MSG_TAG_ERR,
                                            new VobileSyncError(VobileSyncErrorCode.VobileSyncQueryUploadFailed, e.getMessage()));
                                }
                                return;
                            }

                            // Counts successful uploads only; it is the value reported as client
                            // progress.
                            sampleIndex++;

                            if (queryStatus == QueryStatus.QUERYING) {
                                sendMessage(MessageTag.MSG_TAG_QUERY_CLIENT_PROGRESS, sampleIndex);
                            }
                            if (queryStatus == QueryStatus.QUERYING) {
                                sendMessage(MessageTag.MSG_TAG_QUERY_SERVER_PROGRESS, serverIndex);
                            }


                            // For example, with duration 5 the fifth successful upload posts a
                            // timeout once, and uploadPending stays false so no more slices are
                            // sent. Duration 0 uploads without limit.
                            if (sampleIndex >= configuration.getDuration() && configuration.getDuration() != 0) {
                                // wait for results.
                                if (sampleIndex == configuration.getDuration()
                                        && sampleIndex != 0 && queryStatus == QueryStatus.QUERYING) {
                                    sendEmptyMessage(MessageTag.MSG_TAG_QUERY_TIMEOUT);
                                }
                                return;
                            }

                            // start new capture.
                            uploadPending = true;
                        }
                    });
                }
            }
        }.start();
    }
}
