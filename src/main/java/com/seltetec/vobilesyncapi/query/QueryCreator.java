/*
 * Asks the server over RPC to start a query and, on success, builds the matching query object for
 * the caller. createQuery checks the service state and query type, then sends start_query with the
 * session, sample type and live mode. The reply goes to a RequestCallback, which can call
 * createQuery again: after a session refresh for codes 4004 and 40004, or up to three times for
 * code 40001. On success the callback records the sample host and port on the service, then hands
 * the new query to QueryCallback.
 */
package com.seltetec.vobilesyncapi.query;

import android.annotation.SuppressLint;

import com.seltetec.vobilesyncapi.VobileSyncError;
import com.seltetec.vobilesyncapi.VobileSyncErrorCode;
import com.seltetec.vobilesyncapi.VobileSyncQuery;
import com.seltetec.vobilesyncapi.VobileSyncQueryActivityCallbacks;
import com.seltetec.vobilesyncapi.VobileSyncQueryType;
import com.seltetec.vobilesyncapi.VobileSyncService;
import com.seltetec.vobilesyncapi.internal.CameraQuery;
import com.seltetec.vobilesyncapi.internal.VideoQuery;
import com.seltetec.vobilesyncapi.internal.UploadingQuery;
import com.seltetec.vobilesyncapi.utilities.config.QueryConfiguration;
import com.seltetec.vobilesyncapi.utilities.config.SyncFlagsLow;
import com.seltetec.vobilesyncapi.utilities.rpc.RpcError;
import com.seltetec.vobilesyncapi.utilities.rpc.RpcRequest;
import com.seltetec.vobilesyncapi.utilities.rpc.RpcTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class QueryCreator {

    /**
     * Receives either a query with a null error, or a null query with an error.
     */
    interface QueryCallback {
        void onQueryCreated(VobileSyncQuery query, VobileSyncError error);
    }

    /**
     * Fails at once, on the caller's thread, when the service is not READY or the type is
     * undefined; otherwise the answer comes later through RequestCallback.
     */
    @SuppressLint("NewApi")
    final void createQuery(final QueryConfiguration config,
                           final VobileSyncQueryActivityCallbacks callbacks,
                           final QueryCallback queryCallback)
    {
        final VobileSyncService service = VobileSyncService.sharedService();
        if (service.getServiceState() == ServiceState.READY) {
            if (config.getType() == VobileSyncQueryType.VobileSyncQueryTypeNotDefined) {
                queryCallback.onQueryCreated(null, new VobileSyncError(VobileSyncErrorCode.VobileSyncQueryTypeUndefined, "Query type not defined."));
                return;
            }
            Map<String, Object> params = new HashMap<>();
            params.put("session_id", service.getSessionID());
            String sample_type = null;
            // Video queries send IMAGE, the same sample type as image queries. A type with no case
            // here leaves sample_type null.
            switch (config.getType()) {
                case VobileSyncQueryTypeImage: {
                    sample_type = "IMAGE";
                    break;
                }
                case VobileSyncQueryTypeAudio: {
                    sample_type = "AUDIO";
                    break;
                }
                case VobileSyncQueryTypeVideo: {
                    sample_type = "IMAGE";
                    break;
                }
            }
            params.put("sample_type", sample_type);
            // Both, and any live mode without a case below, send "both".
            String live = "both";
            switch (config.getLiveMode()) {
                case Live: {
                    live = "live";
                    break;
                }
                case NonLive: {
                    live = "nonlive";
                    break;
                }
            }
            params.put("live", live);
            // The callback carries everything needed to call createQuery again, which both the
            // retry and the session refresh rely on.
            RpcRequest request = new RpcRequest("start_query", params, new RequestCallback(this, service, config, callbacks, queryCallback));
            RpcTask rpcTask = new RpcTask(service.interfaceEndPoint("start_query"));
            rpcTask.start(request);
        }
        else {
            queryCallback.onQueryCreated(null, new VobileSyncError(VobileSyncErrorCode.VobileSyncServiceCreateQueryUnknownError,"Cannot start a query."));
        }
    }

    /**
     * Static, so consecutive 40001 replies are counted across all QueryCreator instances and
     * requests. Every other handled outcome resets it to 0.
     */
    private static int errorCount = 0;
    /**
     * Expects data.message to hold JSON text such as {"error":{"code":40001}}, from which it
     * returns 40001. Missing keys, bad JSON or null data all yield 0, which matches none of the
     * handled codes and so ends as a protocol error.
     */
    private static int parseErrorCode(RpcError rpcError) {
        JSONObject data = rpcError.getData();
        int code = 0;
        try {
            if (data != null) {
                String dataWithError = data.getString("message");
                if (dataWithError != null) {
                    JSONObject obj = new JSONObject(dataWithError);
                    JSONObject error = obj.getJSONObject("error");
                    if (error != null) {
                        code = error.getInt("code");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return code;
    }

    /**
     * Image maps to CameraQuery, audio to UploadingQuery and video to VideoQuery; any other type
     * gives null.
     */
    private static VobileSyncQuery newQuery(String requestId, QueryConfiguration config, VobileSyncQueryActivityCallbacks callbacks) {
        switch (config.getType()) {
            case VobileSyncQueryTypeImage: {
                return new CameraQuery(requestId, config, callbacks);
            }
            case VobileSyncQueryTypeAudio: {
                return new UploadingQuery(requestId, config, callbacks);
            }
            case VobileSyncQueryTypeVideo: {
                return new VideoQuery(requestId, config, callbacks);
            }
        }
        return null;
    }

    /**
     * Acts as both the RPC reply handler and the session-refresh callback, so a refreshed session
     * leads straight back into createQuery.
     */
    private static final class RequestCallback implements RpcTask.Callback, ConnectionManager.Callback {

        private VobileSyncService service;
        private QueryConfiguration config;
        private VobileSyncQueryActivityCallbacks callbacks;
        private QueryCallback queryCallback;
        private QueryCreator creator;

        RequestCallback(QueryCreator creator, VobileSyncService service, QueryConfiguration config, VobileSyncQueryActivityCallbacks callbacks, QueryCallback queryCallback)
        {
            this.creator = creator;
            this.service = service;
            this.config = config;
            this.callbacks = callbacks;
            this.queryCallback = queryCallback;
        }

        @Override
        public final void onResponse(JSONObject response, RpcError rpcError) {
            if (rpcError != null) {
                if (rpcError.getType() == RpcError.ErrorType.MsgpackRPCMethodError) {
                    int code = parseErrorCode(rpcError);
                    // Either of these codes triggers a session refresh, and onRefreshed then
                    // starts the request over.
                    if (code == 4004 || code == 40004) {
                        errorCount = 0;
                        //sessionID invalid
                        service.refreshSession(this);
                        return;
                    }
                    else if (code == 40001) {
                        // Trace: the first three consecutive 40001 replies make errorCount 1, 2
                        // and 3, and each one resends. The fourth makes it 4, falls through,
                        // resets the count to 0 and reports a protocol error. So at most four
                        // requests are sent.
                        if (++errorCount <= 3) {
                            //resend
                            creator.createQuery(config, callbacks, queryCallback);
                            return;
                        }
                    }

                    errorCount = 0;
                    VobileSyncError syncError = new VobileSyncError(VobileSyncErrorCode.VobileSyncServiceCreateQueryProtocolError, rpcError.getMessage());
                    queryCallback.onQueryCreated(null, syncError);
                    return;
                }
                else if (rpcError.getType() == RpcError.ErrorType.MsgpackRPCNetworkError || rpcError.getType() == RpcError.ErrorType.MsgpackRPCParseError) {
                    errorCount = 0;
                    VobileSyncError syncError = new VobileSyncError(VobileSyncErrorCode.VobileSyncServiceCreateQueryCommunicationError, "Cannot start a query.");
                    queryCallback.onQueryCreated(null, syncError);
                }
            }
            else {
                errorCount = 0;
                try {
                    // Only the first service entry is read, and a missing host or port falls back
                    // to the base configuration's value. Without service_entries, the service's
                    // sample host and port are left as they were.
                    if (response.has("service_entries") && !response.isNull("service_entries")) {
                        JSONArray serviceEntries = response.getJSONArray("service_entries");
                        if (serviceEntries.length() > 0) {
                            JSONObject first = serviceEntries.getJSONObject(0);
                            if (first.has("host") && !first.isNull("host"))
                                service.sampleHost = first.getString("host");
                            else
                                service.sampleHost = service.getBaseConfiguration().getHost();
                            if (first.has("port") && !first.isNull("port"))
                                service.samplePort = first.getInt("port");
                            else
                                service.samplePort = service.getBaseConfiguration().getPort();
                            // accepts "dna" sets FLAG_DNA on the same config object used by later
                            // retries and by the new query.
                            if (first.has("accepts") && first.getString("accepts").equals("dna")) {
                                config.setFlags(SyncFlagsLow.FLAG_DNA);
                            }
                        }
                    }
                    // JSONObject.getString throws when request_id is absent, so that case lands in
                    // the catch below as an unknown error carrying the exception message.
                    String requestId = response.getString("request_id");
                    if (requestId != null) {
                        queryCallback.onQueryCreated(newQuery(requestId, config, callbacks), null);
                        return;
                    }
                    throw new Exception();
                } catch (Exception e) {
                    VobileSyncError syncError = new VobileSyncError(VobileSyncErrorCode.VobileSyncServiceCreateQueryUnknownError, e.getLocalizedMessage());
                    queryCallback.onQueryCreated(null, syncError);
                }
            }
        }

        @Override
        public final void onRefreshed(VobileSyncError error) {
            if (error == null) {
                creator.createQuery(config, callbacks, queryCallback);
            }
            else {
                queryCallback.onQueryCreated(null, error);
            }
        }
    }
}
