/*
 * Runs two sub-queries as one query whose request ID is both IDs joined by a colon. The
 * constructor gives both sub-queries the composite's duration and points their callbacks at an
 * inner callback object. That object merges their events and reposts them as messages on the
 * composite, and handleMessage turns those messages into the client's callbacks. Lifecycle calls
 * reach the sub-queries only while both references are set. clearResources stops both and drops
 * them, and only after that does an end event report the composite as stopped.
 */
package com.seltetec.vobilesyncapi.internal;

import android.graphics.Rect;
import android.view.SurfaceView;

import com.seltetec.vobilesyncapi.VobileSyncError;
import com.seltetec.vobilesyncapi.VobileSyncQuery;
import com.seltetec.vobilesyncapi.VobileSyncQueryActivityCallbacks;
import com.seltetec.vobilesyncapi.VobileSyncQueryType;
import com.seltetec.vobilesyncapi.internal.BaseQuery.QueryStatus;
import com.seltetec.vobilesyncapi.utilities.config.QueryConfiguration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CompositeQuery extends VobileSyncQuery {

	private VobileSyncQuery firstQuery;
    private VobileSyncQuery secondQuery;

    public CompositeQuery(VobileSyncQuery firstQuery, VobileSyncQuery secondQuery, QueryConfiguration config, VobileSyncQueryActivityCallbacks callbacks) {
        // For example, sub-query IDs "a" and "b" give "a:b".
        super(firstQuery.requestID + ":" + secondQuery.requestID, config, callbacks);
        // The fields hold the arguments in swapped order: firstQuery is the second argument and
        // secondQuery is the first. The VideoQuery cast in handleMessage applies to the second
        // argument, and pause and resume act on the first argument first.
        this.firstQuery = secondQuery;

        this.firstQuery.configuration.setDuration(config.getDuration());
        // compositeCallbacks is a field initializer, which runs after the super constructor
        // returns and before this body, so it is already non-null here.
        this.firstQuery.callbacks = compositeCallbacks;

        this.secondQuery = firstQuery;
        this.secondQuery.configuration.setDuration(config.getDuration());
        this.secondQuery.callbacks = compositeCallbacks;
    }

    @Override
    public final void initialize() {
        if (!hasSubQueries()) {
            return;
        }

        firstQuery.initialize();
        secondQuery.initialize();
    }

    @Override
    public final void startQuery() {
        super.startQuery();
        if (!hasSubQueries()) {
            return;
        }

        firstQuery.startQuery();
        secondQuery.startQuery();
    }

    @Override
    public final void stopQuery() {
        // The sub-queries are not touched here; clearResources is where they are stopped.
        super.stopQuery();
    }

    @Override
    public final void pauseQuery() {
        // Only a running composite can pause. The composite's own status changes even when the
        // sub-queries are already gone.
        if (queryStatus != QueryStatus.QUERYING) {
            return;
        }

        queryStatus = QueryStatus.PAUSED;
        if (!hasSubQueries()) {
            return;
        }

        secondQuery.pauseQuery();
        firstQuery.pauseQuery();
    }

    @Override
    public final void resumeQuery() {
        if (queryStatus != QueryStatus.PAUSED) {
            return;
        }

        queryStatus = QueryStatus.QUERYING;
        if (!hasSubQueries()) {
            return;
        }
        secondQuery.resumeQuery();
        firstQuery.resumeQuery();
    }

    @Override
	protected final void clearResources() {
		// While this flag is set, a camera-connected message skips the camera lookup on the video
		// sub-query.
		releasingResources = true;
		if (hasSubQueries()) {
            firstQuery.stopQuery();
            secondQuery.stopQuery();
        }

        // Once both references are null, didEndQuery lets end events through as the composite's
        // stopped message.
        firstQuery = null;
        secondQuery = null;
        releasingResources = false;
    }

    @Override
    protected final void handleMessage(MessageTag what, Object data) {
        super.handleMessage(what, data);
        switch (what) {
            case MSG_TAG_CAMERA_CONNECTED:
                callbacks.didInitializeCamera(this);

                // Skipped during release or after clearResources, because the cast would otherwise
                // read a null or stopped sub-query.
                if (!releasingResources && hasSubQueries()) {
                    // Assumes firstQuery is a VideoQuery. Any other type throws
                    // ClassCastException.
                    if (((VideoQuery)firstQuery).camera != null) {
                        callbacks.didInitializeCamera(this, ((VideoQuery)firstQuery).camera);
                    }
                }
                break;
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

    private boolean hasSubQueries() {
        return secondQuery != null && firstQuery != null;
    }

    private VobileSyncQueryActivityCallbacks compositeCallbacks = new VobileSyncQueryActivityCallbacks() {
        @Override
        public final void didStartQuery(VobileSyncQuery query) {
            if (hasSubQueries()) {
                // Started is reported only once both sub-queries are querying, so the event from
                // whichever starts second triggers it.
                if (secondQuery.queryStatus == QueryStatus.QUERYING && firstQuery.queryStatus == QueryStatus.QUERYING) {
                    sendEmptyMessage(MessageTag.MSG_TAG_QUERY_STARTED);
                }
            }
        }

        @Override
        public final void didReceiveQueryResult(VobileSyncQuery query, JSONObject result) {
            if (hasSubQueries()) {
                // With a non-zero duration, the first result stops both sub-queries. With duration
                // 0 they keep running and further results are forwarded.
                if (query.configuration.getDuration() != 0) {
                    firstQuery.stopQuery();
                    secondQuery.stopQuery();
                }
            }

            // update query result with query type.
            try {
                // Each entry of the "results" array is tagged; for example, a result from a video
                // sub-query gets "query_type": "video". If "results" is missing or malformed, the
                // exception is printed and the result is forwarded anyway.
                String queryType = "unknown";
                if (query.getQueryType() == VobileSyncQueryType.VobileSyncQueryTypeVideo) {
                    queryType = "video";
                } else if (query.getQueryType() == VobileSyncQueryType.VobileSyncQueryTypeAudioUsingHints || query.getQueryType() == VobileSyncQueryType.VobileSyncQueryTypeAudio) {
                    queryType = "audio";
                }
                JSONArray jResults = result.getJSONArray("results");
                for (int i = 0; i < jResults.length(); i++) {
                    JSONObject jResult = jResults.getJSONObject(i);
                    jResult.put("query_type", queryType);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            sendMessage(MessageTag.MSG_TAG_QUERY_HAS_RESULT, result);
        }

        @Override
        public final void didFailWithError(VobileSyncQuery query, VobileSyncError error) {
            if (hasSubQueries()) {
                firstQuery.stopQuery();
                secondQuery.stopQuery();
            }

            sendMessage(MessageTag.MSG_TAG_ERR, error);
        }

        @Override
        public final void queryDidTimeout(VobileSyncQuery query) {
            // Passes only when at least one sub-query has stopped and the composite itself has
            // not. If neither sub-query is STOPPED yet, the timeout is ignored.
            if (!hasSubQueries() || (firstQuery.queryStatus != QueryStatus.STOPPED && secondQuery.queryStatus != QueryStatus.STOPPED) || queryStatus == QueryStatus.STOPPED) {
                return;
            }

            sendEmptyMessage(MessageTag.MSG_TAG_QUERY_TIMEOUT);
        }

        @Override
        public final void queryHadNoMatch(VobileSyncQuery query) {
            // Same gate as the timeout: a no-match counts only once a sub-query has stopped and
            // the composite is still active.
            if (!hasSubQueries() || (firstQuery.queryStatus != QueryStatus.STOPPED && secondQuery.queryStatus != QueryStatus.STOPPED) || queryStatus == QueryStatus.STOPPED) {
                return;
            }

            sendEmptyMessage(MessageTag.MSG_TAG_QUERY_NOMATCH);
        }

        @Override
        public final void didEndQuery(VobileSyncQuery query, long elapseTime) {
            // Sub-query end events are dropped until clearResources has nulled both references.
            if (firstQuery == null && secondQuery == null) {
                sendMessage(MessageTag.MSG_TAG_QUERY_STOPPED, elapseTime);
            }
        }

        private void markIdle() {
            // The status check makes this happen once per idle transition. It posts both
            // initialization messages on the composite, so the client gets camera and audio
            // callbacks even when only one sub-query has each.
            if (queryStatus != QueryStatus.IDLE) {
                queryStatus = QueryStatus.IDLE;
                sendEmptyMessage(MessageTag.MSG_TAG_CAMERA_CONNECTED);
                sendEmptyMessage(MessageTag.MSG_TAG_AUDIO_INITED);
            }
        }

        @Override
        public final void didInitializeCamera(VobileSyncQuery query) {
            // Both sub-queries must report initialized, whichever finished first.
            if (hasSubQueries() && secondQuery.hasInitialized() && firstQuery.hasInitialized()) {
                markIdle();
            }
        }

        @Override
        public final SurfaceView cameraPreview(VobileSyncQuery query) {
            // The client is asked with the composite as the query, so it never sees the
            // sub-queries.
            return callbacks.cameraPreview(CompositeQuery.this);
        }

        @Override
        public final void didInitializeAudioWithQuery(VobileSyncQuery query) {
            if (hasSubQueries() && secondQuery.hasInitialized() && firstQuery.hasInitialized()) {
                markIdle();
            }
        }

        @Override
        public final void didUpdateAudioMetering(VobileSyncQuery query, float rms) {
            sendMessage(MessageTag.MSG_TAG_AUDIO_METERING, rms);
        }

        @Override
        public final void clientProgress(VobileSyncQuery query, int index) {
            // Only progress from a VideoQuery sub-query is forwarded; progress from any other
            // sub-query type is dropped.
            if (query instanceof VideoQuery) {
                sendMessage(MessageTag.MSG_TAG_QUERY_CLIENT_PROGRESS, index);
            }
        }

        @Override
        public final void serverProgress(VobileSyncQuery query, int index) {
            if (query instanceof VideoQuery) {
                sendMessage(MessageTag.MSG_TAG_QUERY_SERVER_PROGRESS, index);
            }
        }

        @Override
        public final Rect partialAreaForQuery(VobileSyncQuery query) {
            return callbacks.partialAreaForQuery(CompositeQuery.this);
        }
    };
}
