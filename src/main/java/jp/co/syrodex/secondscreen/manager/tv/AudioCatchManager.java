/*
 * Runs a single audio recognition query with the Vobile sync SDK and reports the outcome as either
 * didCatch or catchFailed. connect tears down any earlier session, downloads the SDK config file
 * and connects the service with it. From there the chain runs onServiceConnected, startQuery,
 * onQueryCreated and didInitializeAudioWithQuery, and then one of the query result callbacks
 * fires. A received result counts as a catch. An error, a timeout or no match counts as a failure.
 * Each of these ends with stopCatch, which stops the query and disconnects the service.
 */
package jp.co.syrodex.secondscreen.manager.tv;

import android.content.Context;

import bolts.Continuation;
import bolts.Task;

import com.seltetec.vobilesyncapi.VobileSyncError;
import com.seltetec.vobilesyncapi.VobileSyncQuery;
import com.seltetec.vobilesyncapi.VobileSyncQueryActivityCallbacks;
import com.seltetec.vobilesyncapi.VobileSyncQueryType;
import com.seltetec.vobilesyncapi.VobileSyncService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import jp.co.syrodex.secondscreen.manager.network.ApiManager;
import jp.co.syrodex.secondscreen.util.LogUtil;

import org.json.JSONObject;

/**
 * Serves both as the query's activity callbacks and as its creation listener, so startQuery passes
 * this object in both places.
 */
public class AudioCatchManager extends VobileSyncQueryActivityCallbacks
        implements VobileSyncService.OnQueryCreateListener {

    /**
     * Receives the outcome. When no listener was given, outcomes are only logged.
     */
    public interface Callbacks {

        void didCatch();

        void catchFailed();
    }

    /**
     * Set in onQueryCreated; stopCatch stops it and clears it.
     */
    private VobileSyncQuery mQuery;

    /**
     * True from connect until the next disconnect. The config continuation checks it to detect a
     * cancellation.
     */
    private boolean mIsConnecting;

    /**
     * Each connect increments this value and captures its own copy. Calling connect twice gives
     * generations 1 and 2, so the first download's continuation compares 1 with 2 and stops.
     * mIsConnecting alone would miss this case, because the second connect sets it back to true.
     */
    private int mConnectGeneration;

    private Callbacks mCallbacks;

    public AudioCatchManager(Callbacks callbacks) {

        mCallbacks = callbacks;
    }

    /**
     * Uses a built-in URL and config name.
     */
    public void startCatch(Context context) {

        connect(
                context,
                "tmc/tvasahiSoundData.php",
                "vobile_default_config"
        );
    }

    public void startCatch(Context context, String url, String confName) {

        connect(
                context,
                url,
                confName
        );
    }

    /**
     * Stops the query before disconnecting the service. Calling it again does no harm because
     * mQuery is checked for null.
     */
    public void stopCatch() {

        if (mQuery != null) {

            mQuery.stopQuery();
            mQuery = null;
        }

        disconnect();
    }

    private void callDidCatch() {

        if (mCallbacks != null) {

            mCallbacks.didCatch();
        }
    }

    private void catchFailed() {

        if (mCallbacks != null) {

            mCallbacks.catchFailed();
        }
    }

    private void connect(final Context context, String url, String confName) {

        // Ends any previous session and, through mIsConnecting and the generation counter, makes
        // its pending continuation stale.
        disconnect();

        mIsConnecting = true;

        final int generation = ++mConnectGeneration;

        ApiManager.defaultVobileConfig(context)
                .continueWith(new Continuation<File, Void>() {

                    @Override
                    public Void then(Task<File> task) throws Exception {

                        // Either disconnect ran or a newer connect started while the config was
                        // downloading.
                        if (!mIsConnecting || generation != mConnectGeneration) {

                            // 接続途中にキャンセルされた場合
                            return null;
                        }

                        if (task.isCompleted()) {

                            try {
                                // The stream hands the downloaded config to the service.
                                // closeStream closes it in both connect outcomes.
                                final FileInputStream inputStream =
                                        new FileInputStream(task.getResult());

                                VobileSyncService.sharedService()
                                        .connectService(
                                                context,
                                                "YOUR_VOBILE_API_KEY",
                                                inputStream,
                                                null,
                                                new VobileSyncService.OnConnectListener() {

                                                    @Override
                                                    public void onServiceConnected() {

                                                        LogUtil.d("IN");

                                                        closeStream();

                                                        startQuery();
                                                    }

                                                    @Override
                                                    public void onConnectionFailed(VobileSyncError vobileSyncError) {

                                                        LogUtil.d("IN");

                                                        closeStream();

                                                        catchFailed();
                                                    }

                                                    // If closing fails, the service is also disconnected
                                                    // and catchFailed is reported.
                                                    private void closeStream() {

                                                        try {
                                                            inputStream.close();

                                                        } catch (IOException e) {

                                                            LogUtil.e(e);

                                                            disconnect();

                                                            catchFailed();
                                                        }
                                                    }
                                                }
                                        );

                            } catch (Exception e) {

                                LogUtil.e(e);

                                catchFailed();
                            }

                        } else {

                            LogUtil.e("IN");

                            catchFailed();
                        }

                        return null;
                    }
                });
    }

    /**
     * Clearing mIsConnecting makes any pending config continuation return without connecting.
     */
    private void disconnect() {

        LogUtil.d("IN");

        mIsConnecting = false;

        VobileSyncService.sharedService().disconnect();
    }

    private void startQuery() {

        LogUtil.d("IN");

        // This object is passed both as the creation listener and as the activity callbacks, so
        // onQueryCreated and the result methods below are the ones that fire.
        VobileSyncService.sharedService().createQuery(
                VobileSyncQueryType.VobileSyncQueryTypeAudioUsingHints,
                this,
                null,
                this
        );
    }

    @Override
    public void onQueryCreated(VobileSyncQuery vobileSyncQuery) {

        LogUtil.d("IN");

        // Kept so that stopCatch can stop the query later.
        mQuery = vobileSyncQuery;

        mQuery.initialize();
    }

    @Override
    public void onCreationFailed(VobileSyncError vobileSyncError) {

        LogUtil.e(
                "code="
                        + vobileSyncError.errorCode + ", "
                        + "description=" + vobileSyncError.description);

        disconnect();

        catchFailed();
    }

    @Override
    public void didInitializeAudioWithQuery(VobileSyncQuery vobileSyncQuery) {

        LogUtil.d("IN");

        // Audio capture is ready, so listening starts now.
        vobileSyncQuery.startQuery();
    }

    @Override
    public void didReceiveQueryResult(VobileSyncQuery vobileSyncQuery, JSONObject jsonObject) {

        LogUtil.d("IN");

        // The query and service are torn down before the listener is told, so the listener can
        // start a new catch from inside didCatch.
        stopCatch();

        try {

            // toString(2) can throw JSONException. In that case catchFailed is reported instead of
            // didCatch.
            LogUtil.d(jsonObject.toString(2));

            callDidCatch();

        } catch (Exception e) {

            LogUtil.e(e);

            catchFailed();
        }
    }

    @Override
    public void didEndQuery(VobileSyncQuery vobileSyncQuery, long l) {

        LogUtil.d("IN");
    }

    @Override
    public void didFailWithError(VobileSyncQuery vobileSyncQuery, VobileSyncError vobileSyncError) {

        LogUtil.e(
                "code="
                        + vobileSyncError.errorCode + ", "
                        + "description=" + vobileSyncError.description);

        // Errors, timeouts and no-match results all end the same way: stop, then report failure.
        stopCatch();

        catchFailed();
    }

    @Override
    public void queryDidTimeout(VobileSyncQuery vobileSyncQuery) {

        LogUtil.d("IN");

        stopCatch();

        catchFailed();
    }

    @Override
    public void queryHadNoMatch(VobileSyncQuery vobileSyncQuery) {

        LogUtil.d("IN");

        stopCatch();

        catchFailed();
    }
}
