/*
 * Synchronises with a broadcast through a Vobile sync SDK audio query and reports a position plus
 * a content id through didSync, or reports syncFailed. Unlike the catch flow, the config file
 * comes from ResourceManager using the given URL and config name. connect bumps a generation
 * counter so that a download from a superseded attempt is ignored. The service connection then
 * chains through query creation, initialization and start. A successful sync stops the query and
 * service before reporting. An error, a timeout or no match stops them and reports failure.
 */
package jp.co.syrodex.secondscreen.manager.tv;

import android.content.Context;

import bolts.Continuation;
import bolts.Task;

import com.seltetec.vobilesyncapi.VobileSyncError;
import com.seltetec.vobilesyncapi.VobileSyncQuery;
import com.seltetec.vobilesyncapi.VobileSyncQueryActivityCallbacks;
import com.seltetec.vobilesyncapi.VobileSyncQuerySyncAccuracy;
import com.seltetec.vobilesyncapi.VobileSyncQueryType;
import com.seltetec.vobilesyncapi.VobileSyncService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import jp.co.syrodex.secondscreen.manager.network.ResourceManager;
import jp.co.syrodex.secondscreen.util.LogUtil;

import org.json.JSONObject;

public class AudioSyncManager extends VobileSyncQueryActivityCallbacks
        implements VobileSyncService.OnQueryCreateListener {

    /**
     * didSync receives an absolute time in seconds since the epoch, plus a content id that may be
     * null.
     */
    public interface Callbacks {

        void didSync(double offset, String contentId);

        void syncFailed();
    }

    private VobileSyncQuery mQuery;

    private boolean mIsConnecting;

    /**
     * Incremented by each connect. A continuation whose captured value no longer matches belongs
     * to an earlier attempt and returns without connecting.
     */
    private int mConnectGeneration;

    private Callbacks mCallbacks;

    public AudioSyncManager(Callbacks callbacks) {

        mCallbacks = callbacks;
    }

    /**
     * Uses a built-in event URL and config name.
     */
    public void startSync(Context context) {

        connect(
                context,
                "tmc/eventSoundData.php?t=2016mstation",
                "vobile_mstation_config"
        );
    }

    public void startSync(Context context, String url, String confName) {

        connect(
                context,
                url,
                confName
        );
    }

    /**
     * Stops the query, if one exists, before disconnecting the service. It can be called more than
     * once.
     */
    public void stopSync() {

        if (mQuery != null) {

            mQuery.stopQuery();
            mQuery = null;
        }

        disconnect();
    }

    private void callDidSync(double offset, String contentId) {

        if (mCallbacks != null) {

            mCallbacks.didSync(offset, contentId);
        }
    }

    private void syncFailed() {

        if (mCallbacks != null) {

            mCallbacks.syncFailed();
        }
    }

    private void connect(final Context context, String url, String confName) {

        // Ends any earlier session and marks its pending continuation stale before the new
        // download starts.
        disconnect();

        mIsConnecting = true;

        final int generation = ++mConnectGeneration;

        ResourceManager.getVobileConfig(
                context,
                url,
                confName
        ).continueWith(new Continuation<File, Void>() {

            @Override
            public Void then(Task<File> task) throws Exception {

                // Either disconnect ran or a newer connect replaced this attempt while the config
                // was downloading.
                if (!mIsConnecting || generation != mConnectGeneration) {

                    // 接続途中にキャンセルされた場合
                    return null;
                }

                if (task.isCompleted()) {

                    try {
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

                                                syncFailed();
                                            }

                                            // If closing fails, the service is disconnected and
                                            // syncFailed is reported.
                                            private void closeStream() {

                                                try {
                                                    inputStream.close();

                                                } catch (IOException e) {

                                                    LogUtil.e(e);

                                                    disconnect();

                                                    syncFailed();
                                                }
                                            }
                                        }
                                );

                    } catch (Exception e) {

                        LogUtil.e(e);

                        syncFailed();
                    }

                } else {

                    LogUtil.e("IN");

                    syncFailed();
                }

                return null;
            }
        });
    }

    private void disconnect() {

        LogUtil.d("IN");

        // Clearing the flag makes a pending config continuation return without connecting.
        mIsConnecting = false;

        VobileSyncService.sharedService().disconnect();
    }

    private void startQuery() {

        LogUtil.d("IN");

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

        syncFailed();
    }

    @Override
    public void didInitializeAudioWithQuery(VobileSyncQuery vobileSyncQuery) {

        LogUtil.d("IN");

        vobileSyncQuery.startQuery();
    }

    @Override
    public void didSync(VobileSyncQuery vobileSyncQuery, VobileSyncQuerySyncAccuracy vobileSyncQuerySyncAccuracy, double v, JSONObject jsonObject) {

        LogUtil.d("IN");

        // The query and service are stopped before computing and reporting, so the listener can
        // start another sync.
        stopSync();

        // 現在時刻(秒)にオフセットを加える
        double offset = v + (System.currentTimeMillis() / 1000.0);

        String contentId = null;

        // 最初の結果の content_id を取得する
        try {
            // Takes content_id from the first entry of "results". A missing or empty array or a
            // missing key leaves contentId null, and didSync is still reported.
            contentId = jsonObject.getJSONArray("results")
                    .getJSONObject(0)
                    .getString("content_id");

        } catch (Exception e) {

            LogUtil.e(e);
        }

        LogUtil.d("offset    = " + offset);
        LogUtil.d("contentId = " + contentId);

        callDidSync(offset, contentId);
    }

    /**
     * Here a query result is only logged. The sync outcome comes through didSync.
     */
    @Override
    public void didReceiveQueryResult(VobileSyncQuery vobileSyncQuery, JSONObject jsonObject) {

        LogUtil.d("IN");

        try {

            LogUtil.d(jsonObject.toString(2));

        } catch (Exception e) {

            LogUtil.e(e);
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

        // Errors, timeouts and no-match results all stop the query and report syncFailed.
        stopSync();

        syncFailed();
    }

    @Override
    public void queryDidTimeout(VobileSyncQuery vobileSyncQuery) {

        LogUtil.d("IN");

        stopSync();

        syncFailed();
    }

    @Override
    public void queryHadNoMatch(VobileSyncQuery vobileSyncQuery) {

        LogUtil.d("IN");

        stopSync();

        syncFailed();
    }
}
