/*
 * Holds the outcome of one log-server request (response body, HTTP status and exception), and
 * provides the static calls through which the SDK feeds a logging session into the LogSubmitter
 * singleton. startSession opens a session and registers it with the server in the background. The
 * event methods add timestamps, activity lines, samples, masters, hints and results to that
 * session's state. finishSession archives the session and starts uploading archives. Events
 * recorded after finishSession and before the next startSession are discarded without being
 * stored, because archiving needs a session id.
 */
package com.seltetec.vobilesyncapi.utilities.logging;

import com.seltetec.vobilesyncapi.VobileSyncQueryType;
import com.seltetec.vobilesyncapi.hint.Hint;
import com.seltetec.vobilesyncapi.utilities.config.HintSourceConfig;
import com.seltetec.vobilesyncapi.utilities.config.QueryConfiguration;
import com.seltetec.vobilesyncapi.utilities.rpc.RpcError;

import org.json.JSONArray;

public final class LogResponse {
    /**
     * Raw response body; toString and callers decode it with the platform charset.
     */
    public byte[] data;
    public int statusCode;
    public Exception exception;

    @Override
    public final String toString() {
        // Produces, for example, "[200] data: {} exception: ", with empty text when the body or
        // exception is missing.
        String dataText = "";
        if (this.data != null) {
            dataText = new String(this.data);
        }
        String exceptionMessage = "";
        if (this.exception != null) {
            exceptionMessage = this.exception.getLocalizedMessage();
        }
        return "[" + this.statusCode + "] data: " + dataText + " exception: " + exceptionMessage;
    }

    public static void startSession(final String sessionID, final String configXml) {
        // The callback runs on LogSubmitter's worker thread once the start_logging request
        // returns.
        LogSubmitter.getInstance().startSession(sessionID, new ResponseCallback(){
            private ResponseCallback pendingCallback;
            {
                this.pendingCallback = null;
            }

            @Override
            public final void onResult(LogResponse logResponse) {
                // Only the exception is checked, so any status without an exception, such as 501,
                // still stores the config XML. A body that fails JSON parsing sets the exception,
                // and the config XML is not stored.
                if (logResponse != null && logResponse.exception == null) {
                    LogSubmitter.getInstance().setConfigXml(configXml);
                }
            }
        });
    }

    public static void logInfo(String string) {
        LogSubmitter.getInstance().addMatchActivity(string);
    }

    public static void logError(RpcError rpcError) {
        if (rpcError != null) {
            StringBuilder stringBuilder = new StringBuilder("(");
            stringBuilder.append(rpcError.getType());
            stringBuilder.append(") ");
            stringBuilder.append(rpcError.getMessage());
            LogSubmitter.getInstance().addMatchActivity(stringBuilder.toString());
        }
    }

    public static void finishSession() {
        // Archives the current session and then clears it; an upload thread is started only if
        // none is already running.
        LogSubmitter.getInstance().startArchiveDrain();
    }

    public static void createQuery(VobileSyncQueryType vobileSyncQueryType, QueryConfiguration queryConfiguration) {
        String queryType;
        LogSubmitter.getInstance().addMatchActivity("Create query (type" + vobileSyncQueryType + ").");
        // Image, video and audio-with-hints map to their type names; any other type records an
        // empty string.
        switch (vobileSyncQueryType) {
            case VobileSyncQueryTypeImage: {
                queryType = "image";
                break;
            }
            case VobileSyncQueryTypeVideo: {
                queryType = "video";
                break;
            }
            case VobileSyncQueryTypeAudioUsingHints: {
                queryType = "audio";
                break;
            }
            default: {
                queryType = "";
            }
        }
        // queryType selects the server's required-field list when the session is archived, and
        // each new session resets it.
        LogSubmitter.getInstance().queryType = queryType;
        LogSubmitter.getInstance().addInfo("type", queryType);
        if (queryConfiguration != null) {
            LogSubmitter.getInstance().addInfo("config", queryConfiguration.toString());
        }
    }

    public static void loadHintConfig(HintSourceConfig hintSourceConfig) {
        LogSubmitter.getInstance().addMatchActivity("Load hint config.");
        if (hintSourceConfig != null) {
            LogSubmitter.getInstance().addHint(hintSourceConfig.toString());
        }
    }

    public static void startQuery() {
        // queryType is null until createQuery runs in the current session; the activity line is
        // then skipped, but the start timestamp is still recorded.
        if (LogSubmitter.getInstance().queryType != null) {
            LogSubmitter.getInstance().addMatchActivity("Start query (type " + LogSubmitter.getInstance().queryType + ").");
        }
        // A repeat call overwrites the earlier start_timestamp, because info keys are replaced.
        LogSubmitter.getInstance().addInfo("start_timestamp", "" + System.currentTimeMillis());
    }

    public static void stopQuery() {
        LogSubmitter.getInstance().addMatchActivity("Stop query.");
        LogSubmitter.getInstance().addInfo("end_timestamp", "" + System.currentTimeMillis());
    }

    public static void submitSample(byte[] sample, String queryUrl) {
        LogSubmitter.getInstance().addMatchActivity("Submit sample.");
        if (queryUrl != null) {
            LogSubmitter.getInstance().addInfo("query_url", queryUrl);
        }
        if (sample != null) {
            // The bytes are written to a file in the sample directory and listed in the session's
            // sample info.
            LogSubmitter.getInstance().addSample(sample);
        }
    }

    public static void recordSample(String filename, String timestamp, double duration) {
        LogSubmitter.getInstance().addMatchActivity("Recorded sample.");

        if (filename != null) {
            // The file is copied, not moved, and the caller's timestamp and duration are stored
            // with it.
            LogSubmitter.getInstance().addSampleFile(filename, timestamp, duration);
        }
    }

    public static void addMaster(String path, Hint hint) {
        // A null path records nothing, not even the activity line.
        if (path != null) {
            LogSubmitter.getInstance().addMatchActivity("Add master " + path);
            LogSubmitter.getInstance().addMasterFile(path, hint);
        }
    }

    public static void logResult(JSONArray results, boolean matched) {
        if (matched) {
            LogSubmitter.getInstance().addMatchActivity("Got result.");
        } else {
            LogSubmitter.getInstance().addMatchActivity("No match.");
        }
        // Each non-null array becomes its own timestamped entry in the session's match results.
        if (results != null) {
            LogSubmitter.getInstance().addMatchResults(results);
        }
    }
}
