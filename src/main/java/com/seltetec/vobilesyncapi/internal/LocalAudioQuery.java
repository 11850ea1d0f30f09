/*
 * Runs a query against the local hint store from recorded audio, on a worker thread that goes on
 * until the query pauses or is cleared. initialize() takes the first hint source configuration
 * and, when a store exists for the query type, starts the audio worker in DNA mode. startQuery()
 * and resumeQuery() each start a thread that takes each sample path from the processor, matches it
 * with findHints, and posts the result JSON through the base class's main-looper handler. When
 * syncing is enabled, consecutive matches are also compared against a reference point in
 * syncState, and a sync message is posted once the drift stays small. clearResources() stops that
 * thread, the timer and the sync state.
 */
package com.seltetec.vobilesyncapi.internal;

import com.seltetec.vobilesyncapi.VobileSyncQuery;
import com.seltetec.vobilesyncapi.VobileSyncQueryActivityCallbacks;
import com.seltetec.vobilesyncapi.VobileSyncQuerySyncAccuracy;
import com.seltetec.vobilesyncapi.VobileSyncService;
import com.seltetec.vobilesyncapi.hint.HintStore;
import com.seltetec.vobilesyncapi.utilities.MediaFileUtils;
import com.seltetec.vobilesyncapi.utilities.avprocessor.AudioRecorder;
import com.seltetec.vobilesyncapi.utilities.avprocessor.EncodingMode;
import com.seltetec.vobilesyncapi.utilities.config.HintSourceConfig;
import com.seltetec.vobilesyncapi.utilities.config.QueryConfiguration;
import com.seltetec.vobilesyncapi.utilities.logging.FileLogger;
import com.seltetec.vobilesyncapi.utilities.logging.LogResponse;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles queries against the local hint store using recorded audio samples.
 */
public final class LocalAudioQuery extends VobileSyncQuery
{
	// Timer used to allow query timeout.
	private Timer timer;

    /**
     * Loop flag for the worker thread; volatile because it is cleared by pauseQuery or
     * clearResources on another thread and read by the worker between samples.
     */
    private volatile boolean running;
    /**
     * Store that turns a sample path into a list of matches; set by initialize() and used without
     * a null check by the worker, so initialize must find a store before the query starts.
     */
    private HintStore matchStore;
    /**
     * Reference point and matching-frame counter for sync; read and written only under this
     * object's lock, and null when syncing is disabled or the query was cleared.
     */
    private HttpTransport syncState;
    /**
     * Audio worker whose processor records, yields sample file paths through takeResult(), and is
     * turned on and off by pause and resume.
     */
    private AudioQueryWorker audioQueue = new AudioQueryWorker(this);
    /**
     * The current worker thread; a thread keeps looping only while it is still the one stored
     * here, so assigning a new thread makes an older one exit after its next take.
     */
    private volatile Thread worker;

    /**
     * Constructs a new object by taking parameters.
     *
     * @param requestID     The unique query Id.
     * @param configuration The configuration of current query.
     * @param callbacks     The activity callback object.
     */
    public LocalAudioQuery(String requestID, QueryConfiguration configuration, VobileSyncQueryActivityCallbacks callbacks)
    {
        // The base constructor leaves the status NOT_INITIALIZED and the input source UNDEFINED.
        super(requestID, configuration, callbacks);
    }

    /**
     * Initializes the query.
     */
    @Override
    public final void initialize()
    {
        // Uses the first hint source configuration for this query type; its min and max sample
        // values are passed to the audio processor below, so the list must not be empty.
        HintSourceConfig hintSourceConfig = VobileSyncService.sharedService().getHintSourceConfigurations(getQueryType()).get(0);

        // Get HintStore.
        matchStore = VobileSyncService.sharedService().getStore(getQueryType());
        // With no store for the query type, nothing is recorded and the processor is never
        // started.
        if ( matchStore != null )
        {
            // Initialize audio processor.
            audioQueue.startProcessing(EncodingMode.DNA, HintStore.getDnaGenDirectory(), hintSourceConfig.getMinSample(), hintSourceConfig.getMaxSample());
            // Turns on recording in the processor, so samples start arriving for takeResult() once
            // a worker loop is running.
            audioQueue.getProcessor().setRecording(true);

            FileLogger.log("VobileSyncLocalAudioQuery", "Init: " + hintSourceConfig.toString());
        }
    }

    /**
     * Starts the query.
     */
    @Override
    public final void startQuery()
    {
        // The status must be read before the base call, because super.startQuery() moves an IDLE
        // query to QUERYING; a query that was not idle gets only the base error message and no
        // worker or timer.
        boolean wasIdle = queryStatus == QueryStatus.IDLE;
        super.startQuery();
        if ( !wasIdle )
            return;

        // Start the thread to query with the matchStore.
        final LocalAudioQuery query = this;
        // Seconds-scale constant added to the live media time of each sync point built by this
        // worker.
        final double deviceDelay = 1.14;

        worker = new Thread(new Runnable() {
            public void run() {
                String dna = null;
                JSONObject json = null;

                // Set by the new thread itself, so a pause that cleared the flag before this point
                // is overridden once the thread runs.
                query.running = true;
                query.audioQueue.getProcessor().trim();
                while ( query.running && query.worker == Thread.currentThread() )
                {
                    // Waits for the next sample path; clearResources interrupts the thread to end
                    // this wait.
                    dna = (String) query.audioQueue.getProcessor().takeResult();
                    // This is re-checked after take() so that a sample returned after a pause or
                    // clear, or to a replaced worker, is neither matched nor reported.
                    if ( query.stoppedAfterTake(dna) )
                        break;

                    LogResponse.logInfo("Match " + dna + " .");
                    json = new JSONObject();

                    // A null list means no match; otherwise each entry carries a content, a dnaId
                    // and a skew, and the first entry drives sync.
                    ArrayList<MediaFileUtils> results = query.matchStore.findHints(dna);

                    FileLogger.log("VobileSyncLocalAudioQuery", "Processing: " + new File(dna).getName());

                    if ( results == null )
                    {
                        // No match, ignore.
                        FileLogger.log("VobileSyncLocalAudioQuery", "NO MATCH");
                    }
                    else
                    {
                        // Generate query result JSON.
                        try
                        {
                            JSONArray jsonArray = new JSONArray();
                            MediaFileUtils firstMatch = null;
                            for ( MediaFileUtils currMatch : results )
                            {
                                if ( firstMatch == null )
                                    firstMatch = currMatch;

                                JSONObject jsonMatch = new JSONObject();

                                // Set content id.
                                jsonMatch.put("content_id", currMatch.content.getContentId());
                                // Set match info.
                                JSONObject matchInfo = new JSONObject();
                                // Negative skews are reported as zero in the result JSON, while
                                // mediaTime below uses the raw skew of the first match.
                                matchInfo.put("offset", currMatch.skew < 0f ? 0f : currMatch.skew);
                                jsonMatch.put("match_info", matchInfo);
                                // Set empty content_attrs.
                                jsonMatch.put("content_attrs", new JSONObject());

                                jsonArray.put(jsonMatch);

                                // DEBUG PRINTING.
                                new StringBuilder("!!! GOT MATCH for dnaID->").append(currMatch.dnaId).append(", skew->").append(String.format("%.4f", currMatch.skew)).append(", file->").append(dna);
                                FileLogger.log("VobileSyncLocalAudioQuery", "GOT MATCH for dnaID->" + currMatch.dnaId + ", skew->" + currMatch.skew + ", file->" + dna);
                            }

                            json.put("results", jsonArray);
                            // The match result is posted before the sync step, so
                            // didReceiveQueryResult comes ahead of didSync for the same sample.
                            query.sendMessage(MessageTag.MSG_TAG_QUERY_HAS_RESULT, json);

                            // Sync stuff.
                            {
                                // Prepare params from filename.
                                String[] subPaths = dna.split("/");
                                // Takes the last path segment as the file name; for
                                // "/dir/3.5_42000.abc" this is "3.5_42000.abc".
                                String filename = subPaths[subPaths.length-1];
                                // Drops the last four characters, a three-letter extension with
                                // its dot, leaving "3.5_42000".
                                filename = filename.substring(0, filename.length() - 4);
                                String[] subSecs = filename.split("_");
                                // Text before the underscore is the window start, here 3.5.
                                double windowStart = Double.parseDouble(subSecs[0]);
                                // Text after the underscore is divided by 1000, so 42000 gives a
                                // captured time of 42.0.
                                double capturedTime = Double.parseDouble(subSecs[1]) / 1000f;
                                // Position in the matched content for this sample: window start
                                // plus skew, so 3.5 with a skew of 0.25 gives 3.75.
                                double mediaTime = windowStart + firstMatch.skew;

                                SyncPoint syncResult = null;
                                // Holds this object's lock while reading and updating syncState,
                                // so clearResources cannot null it partway through.
                                synchronized (query) {
                                if ( query.syncState != null )
                                {
                                    // A zero duration means no earlier pair of samples has set it,
                                    // so the first sample only stores the reference point and the
                                    // second only sets duration.
                                    if ( query.syncState.duration != 0f )
                                    {
                                        // Captured-time advance minus media-time advance since the
                                        // reference; with reference 3.75 at 42.0 and this sample
                                        // at 5.75 and 44.01 it is 0.01.
                                        double curDrift = (capturedTime - query.syncState.endTime) - (mediaTime - query.syncState.startTime);

                                        // Subtracts the difference stored for the previous pair; a
                                        // duration of 0.005 leaves a drift of 0.005.
                                        curDrift -= query.syncState.duration;
                                        double realTime = (System.currentTimeMillis() / 1000.0);
                                        String.format("************** %.3f %.3f %.3f %.3f %.3f", mediaTime, capturedTime, mediaTime + realTime - capturedTime, realTime, realTime - capturedTime);
                                        String.format("************** %.3f %.3f %.3f", curDrift, (capturedTime - query.syncState.endTime), (mediaTime - query.syncState.startTime));
                                        // Accepts samples whose drift magnitude is at most 0.032;
                                        // 0.005 passes.
                                        if ( (curDrift < 0 ? -curDrift : curDrift) <= 0.032f )
                                        {
                                            ++query.syncState.frameCount;
                                            // A sync point is built only from the second matching
                                            // frame in a row onward, and the counter keeps
                                            // growing, so each later in-tolerance sample yields
                                            // another sync.
                                            if ( query.syncState.frameCount >= 2 )
                                            {
                                                syncResult = new SyncPoint();
                                                syncResult.reset();
                                                // Shifts the media time by the wall-clock time
                                                // elapsed since capture, then adds deviceDelay.
                                                syncResult.setMediaTime(mediaTime + realTime - capturedTime + deviceDelay);
                                                syncResult.setDrift(curDrift);
                                                // Computes the accuracy read back by getAccuracy()
                                                // below from the values just set.
                                                syncResult.gradeAccuracy();
                                            }
                                        }
                                        else
                                        {
                                            // One sample outside the tolerance resets the streak,
                                            // so two more matching frames are then needed.
                                            query.syncState.frameCount = 0;
                                        }
                                    }

                                    // Once synced, the previous reference point is kept.
                                    if ( syncResult == null )
                                    {
                                        // Update duration.
                                        if ( query.syncState.endTime != 0f )
                                            query.syncState.duration = (capturedTime - query.syncState.endTime) - (mediaTime - query.syncState.startTime);
                                        // Moves the reference to this sample; this runs only while
                                        // no sync point was produced on this pass.
                                        query.syncState.startTime = mediaTime;
                                        query.syncState.endTime = capturedTime;
                                    }
                                }
                                }

                                // The sync JSON is built outside the lock, from local values only.
                                if ( syncResult != null )
                                {
                                    JSONObject syncJson = new JSONObject();
                                    // Stored as an object, not as JSON text, because the base
                                    // handleMessage casts the "accuracy" entry back to
                                    // VobileSyncQuerySyncAccuracy.
                                    syncJson.put("accuracy", new VobileSyncQuerySyncAccuracy(syncResult.getAccuracy(), AudioRecorder.bufferSize));
                                    // Offset between content time and capture time; 3.75 - 42.0
                                    // gives -38.25.
                                    syncJson.put("offset", mediaTime - capturedTime);
                                    syncJson.put("result", json);
                                    query.sendMessage(MessageTag.MSG_TAG_QUERY_SYNCED, syncJson);
                                }
                            }
                        }
                        catch (JSONException e)
                        {
                            // A JSON failure skips the remaining result and sync steps for this
                            // sample but still lets the file be deleted below.
                            e.printStackTrace();
                        }
                    }

                    // Remove the recorded segment.
                    try {
                        // Each processed sample is deleted whether or not it matched.
                        MediaFileUtils.deleteRecursively(new File(dna));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // The thread starts before syncState is created below; until then the locked block sees
        // null and makes no sync point.
        worker.start();

        // If there is a timeout, set a timer.
        if ( configuration.getDuration() > 0 )
        {
            timer = new Timer();
            TimerTask task = new TimerTask()
            {
                @Override
                public void run()
                {
                    // Runs on the timer's own thread; a query that is paused or stopped when the
                    // timer fires gets no timeout, and on QUERYING the base handler calls
                    // queryDidTimeout and then stopQuery.
                    if ( queryStatus == QueryStatus.QUERYING )
                        sendEmptyMessage(MessageTag.MSG_TAG_QUERY_TIMEOUT);
                }
            };
            // The configured duration is multiplied by 1000 because Timer.schedule takes a delay
            // in milliseconds, so a duration of 30 fires after 30000 ms.
            timer.schedule(task, configuration.getDuration() * 1000);
        }

        // Posted through the handler, so didStartQuery runs later on the main thread rather than
        // inside this call.
        sendEmptyMessage(MessageTag.MSG_TAG_QUERY_STARTED);

        // Each start gets a new sync state built from the configuration; with syncing disabled it
        // stays null and only result messages are posted.
        if ( configuration.isEnabled() )
        {
            if ( syncState != null )
                syncState = null;
            syncState = new HttpTransport(configuration);
        }

        FileLogger.log("VobileSyncLocalAudioQuery", "Started.");
    }

    /**
     * Pauses the query.
     */
    @Override
    public final void pauseQuery()
    {
        // The base call rejects non-continuous query types with an error and publishes the pause
        // notification; the state change below happens only for a running query.
        super.pauseQuery();
        if ( queryStatus == QueryStatus.QUERYING )
        {
            // Stops new samples and clears the loop flag; the worker is not interrupted, so it
            // leaves only after its current take returns, deleting that sample.
            queryStatus = QueryStatus.PAUSED;
            audioQueue.setActive(false);
            running = false;
        }

        // Flushes the file log on every pause call, whatever the status was.
        FileLogger.flush();
    }

    /**
     * Checked by both workers after take(). True when the worker must stop, because the query was
     * paused or cleared or the worker was replaced; the sample it took is then deleted.
     */
    private boolean stoppedAfterTake(String dna)
    {
        // The thread goes on only while the flag is set and it is still the registered worker.
        if ( running && worker == Thread.currentThread() )
            return false;
        // A take that returns null, as when it ends without a sample, has no file to remove.
        if ( dna != null )
        {
            try {
                MediaFileUtils.deleteRecursively(new File(dna));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Both worker loops break on true, so the sample is neither matched nor reported.
        return true;
    }

    /**
     * Resumes the query.
     */
    @Override
    public final void resumeQuery()
    {
        // Same type check and notification as in pauseQuery; only a PAUSED query restarts its
        // worker below.
        super.resumeQuery();
        if ( queryStatus == QueryStatus.PAUSED )
        {
            queryStatus = QueryStatus.QUERYING;
            // Restarts sample production before the new worker begins taking samples.
            audioQueue.setActive(true);

            final LocalAudioQuery query = this;
            // Same delay constant as in startQuery; the loop below repeats the per-sample steps of
            // the startQuery worker.
            final double deviceDelay = 1.14;

            // Replacing the field ends any earlier worker still waiting in take, since its
            // identity check then fails; no new timeout timer is set, so one from startQuery, if
            // any, still applies.
            worker = new Thread(new Runnable()
            {
                public void run()
                {
                    String dna = null;
                    JSONObject json = null;

                    // The loop flag is set again here, undoing the clear made by pauseQuery.
                    query.running = true;
                    query.audioQueue.getProcessor().trim();
                    while (query.running && query.worker == Thread.currentThread())
                    {
                        dna = (String) query.audioQueue.getProcessor().takeResult();
                        if (query.stoppedAfterTake(dna))
                            break;

                        LogResponse.logInfo("Match " + dna + " .");
                        json = new JSONObject();

                        ArrayList<MediaFileUtils> results = query.matchStore.findHints(dna);

                        FileLogger.log("VobileSyncLocalAudioQuery", "Processing: " + new File(dna).getName());

                        if (results == null)
                        {
                            // No match, ignore.
                            FileLogger.log("VobileSyncLocalAudioQuery", "NO MATCH");
                        }
                        else
                        {
                            // Generate query result JSON.
                            try
                            {
                                JSONArray jsonArray = new JSONArray();
                                MediaFileUtils firstMatch = null;
                                for (MediaFileUtils currMatch : results)
                                {
                                    if (firstMatch == null)
                                        firstMatch = currMatch;

                                    JSONObject jsonMatch = new JSONObject();

                                    // Set content id.
                                    jsonMatch.put("content_id", currMatch.content.getContentId());
                                    // Set match info.
                                    JSONObject matchInfo = new JSONObject();
                                    matchInfo.put("offset", currMatch.skew < 0f ? 0f : currMatch.skew);
                                    jsonMatch.put("match_info", matchInfo);
                                    // Set empty content_attrs.
                                    jsonMatch.put("content_attrs", new JSONObject());

                                    jsonArray.put(jsonMatch);

                                    // DEBUG PRINTING.
                                    new StringBuilder("!!! GOT MATCH for dnaID->").append(currMatch.dnaId).append(", skew->").append(String.format("%.4f", currMatch.skew)).append(", file->").append(dna);
                                    FileLogger.log("VobileSyncLocalAudioQuery", "GOT MATCH for dnaID->" + currMatch.dnaId + ", skew->" + currMatch.skew + ", file->" + dna);
                                }

                                json.put("results", jsonArray);
                                query.sendMessage(MessageTag.MSG_TAG_QUERY_HAS_RESULT, json);

                                // Sync stuff.
                                {
                                    // Prepare params from filename.
                                    String[] subPaths = dna.split("/");
                                    String filename = subPaths[subPaths.length-1];
                                    filename = filename.substring(0, filename.length() - 4);
                                    String[] subSecs = filename.split("_");
                                    double windowStart = Double.parseDouble(subSecs[0]);
                                    double capturedTime = Double.parseDouble(subSecs[1]) / 1000f;
                                    double mediaTime = windowStart + firstMatch.skew;

                                    SyncPoint syncResult = null;
                                    synchronized (query) {
                                    if ( query.syncState != null )
                                    {
                                        if ( query.syncState.duration != 0f )
                                        {
                                            double curDrift = (capturedTime - query.syncState.endTime) - (mediaTime - query.syncState.startTime);

                                            curDrift -= query.syncState.duration;
                                            double realTime = (System.currentTimeMillis() / 1000.0);
                                            String.format("************** %.3f %.3f %.3f %.3f %.3f", mediaTime, capturedTime, mediaTime + realTime - capturedTime, realTime, realTime - capturedTime);
                                            String.format("************** %.3f %.3f %.3f", curDrift, (capturedTime - query.syncState.endTime), (mediaTime - query.syncState.startTime));
                                            if ((curDrift < 0 ? -curDrift : curDrift) <= 0.032f)
                                            {
                                                ++query.syncState.frameCount;
                                                if (query.syncState.frameCount >= 2)
                                                {
                                                    syncResult = new SyncPoint();
                                                    syncResult.reset();
                                                    syncResult.setMediaTime(mediaTime + realTime - capturedTime + deviceDelay);
                                                    syncResult.setDrift(curDrift);
                                                    syncResult.gradeAccuracy();
                                                }
                                            }
                                            else
                                            {
                                                query.syncState.frameCount = 0;
                                            }
                                        }

                                        // Once synced, the previous reference point is kept.
                                        if (syncResult == null)
                                        {
                                            // Update duration.
                                            if (query.syncState.endTime != 0f)
                                                query.syncState.duration = (capturedTime - query.syncState.endTime) - (mediaTime - query.syncState.startTime);
                                            query.syncState.startTime = mediaTime;
                                            query.syncState.endTime = capturedTime;
                                        }
                                    }
                                    }

                                    if (syncResult != null)
                                    {
                                        JSONObject syncJson = new JSONObject();
                                        syncJson.put("accuracy", new VobileSyncQuerySyncAccuracy(syncResult.getAccuracy(), AudioRecorder.bufferSize));
                                        syncJson.put("offset", mediaTime - capturedTime);
                                        syncJson.put("result", json);
                                        query.sendMessage(MessageTag.MSG_TAG_QUERY_SYNCED, syncJson);
                                    }
                                }
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                            }
                        }

                        // Remove the recorded segment.
                        try {
                            MediaFileUtils.deleteRecursively(new File(dna));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            worker.start();
        }
    }

    /**
     * Clears all resources created in this class.
     */
    @Override
    protected final void clearResources()
    {
        // Stops the audio worker first, so no new samples are produced while the thread and timer
        // are shut down.
        audioQueue.stopProcessing();
        if ( timer != null )
        {
            // Cancelling discards a pending timeout, so no timeout message follows a stop.
            timer.cancel();
            timer = null;
        }
        // Interrupting ends the worker's wait in take(), so it sees running cleared and exits.
        if ( running )
            running = false;
        // Interrupts the current worker, and only that one; a thread already replaced by
        // resumeQuery leaves through its identity check instead.
        if ( worker != null )
            worker.interrupt();
        // Takes the same lock as the worker's sync block, so syncState is not nulled during a
        // drift calculation.
        synchronized (this)
        {
            if ( syncState != null )
                syncState = null;
        }

        // Reached from stopQuery in the base class, which changes the status to STOPPED before
        // calling this.
        FileLogger.log("VobileSyncLocalAudioQuery", "Cleared.");
    }

    /**
     * Handles the message generated locally by the callback methods.
     *
     * @param tag The info type of the message.
     * @param obj The info object.
     */
    @Override
    protected final void handleMessage(MessageTag tag, Object obj)
    {
        // The base class first handles the shared tags; the two audio tags below have no case
        // there and are handled only here.
        super.handleMessage(tag, obj);

        switch (tag)
        {
        case MSG_TAG_AUDIO_INITED:
            // Reports that audio is ready, with this query as argument.
            callbacks.didInitializeAudioWithQuery(this);
            break;
        case MSG_TAG_AUDIO_METERING:
            // The message object must be a Float metering value, since it is cast before being
            // passed on.
            callbacks.didUpdateAudioMetering(this, ((Float)obj));
            break;
        }
    }

}
