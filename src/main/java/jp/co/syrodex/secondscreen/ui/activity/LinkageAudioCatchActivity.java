/*
 * Listens for audio through the Vobile sync SDK and, when a broadcast is recognised, asks the
 * on-air API which sound linkage is running. It reports back by writing a URL to the shared
 * ContextManager.qrSuccessUrl and finishing. Control runs from startCatch to connectVobile, which
 * loads a config file and connects the shared service, then to startQuery, which creates and
 * initializes a query, and on into the mVobileCallbacks listener. A match leads to getOnAirProgram
 * and then showResult; a failure or timeout goes to showResult as an error; the cancel button
 * writes the top-page URL instead. A Timer-driven image animation runs while catching, and
 * stopCatch ends the animation, the query and the service connection together.
 */
package jp.co.syrodex.secondscreen.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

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
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.syrodex.secondscreen.R;
import jp.co.syrodex.secondscreen.manager.core.ContextManager;
import jp.co.syrodex.secondscreen.manager.network.ApiManager;
import jp.co.syrodex.secondscreen.manager.network.NetworkManager;
import jp.co.syrodex.secondscreen.manager.ui.BrowserManager;
import jp.co.syrodex.secondscreen.util.LogUtil;
import jp.co.syrodex.secondscreen.util.ToastUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewsById;
import org.json.JSONObject;

@EActivity(R.layout.activity_linkage_audio_catch)
public class LinkageAudioCatchActivity extends Activity {

    static final String TAG = "LinkageAudioCatchActivity";
    static final String VOBILE_API_KEY = "YOUR_VOBILE_API_KEY";
    /**
     * Milliseconds between animation frames; with six images one full cycle takes 3000 ms.
     */
    static final int ANIMATION_INTERVAL = 500;

    /**
     * Handed to BrowserManager.getURLForSoundLinkageResult in showResult, so it shapes the URL
     * written for success, error and timeout alike.
     */
    @Extra
    String next;

    /**
     * Read only by buttonCancelPressed, to build the top-page URL.
     */
    @Extra
    String prev;

    /**
     * Frames of the waiting animation; startAnimation shows them by index, so list order is frame
     * order.
     */
    @ViewsById({
            R.id.activity_linkage_audio_catch_img_01,
            R.id.activity_linkage_audio_catch_img_02,
            R.id.activity_linkage_audio_catch_img_03,
            R.id.activity_linkage_audio_catch_img_04,
            R.id.activity_linkage_audio_catch_img_05,
            R.id.activity_linkage_audio_catch_img_06,
    })
    List<ImageView> mImageAnimation;

    /**
     * Non-null while the animation runs; stopAnimation cancels it and sets it back to null.
     */
    Timer mAnimationTimer;
    /**
     * Index of the one visible frame, cycling from 0 to size-1.
     */
    int mAnimationFrame;
    /**
     * The query handed over in onQueryCreated. onPause and stopCatch clear it, and the failure and
     * timeout callbacks check it, so once it is cleared those callbacks no longer write a result
     * or finish.
     */
    VobileSyncQuery mQuery;
    /**
     * True between didStartQuery and didEndQuery; stopCatch calls stopQuery only while it is set.
     */
    boolean isQuerying;

    // Vobile Callbacks
    VobileSyncQueryActivityCallbacks mVobileCallbacks = new VobileSyncQueryActivityCallbacks() {
        // Audio capture is ready, so the query starts at once; isQuerying stays false until
        // didStartQuery confirms the start.
        @Override
        public void didInitializeAudioWithQuery(VobileSyncQuery query) {
            isQuerying = false;
            query.startQuery();
        }

        @Override
        public void didStartQuery(VobileSyncQuery query) {
            isQuerying = true;
        }

        @Override
        public void didEndQuery(VobileSyncQuery query, long arg1) {
            isQuerying = false;
        }

        // The payload is not read. A match only means the audio was recognised, so catching stops
        // and the linkage id is fetched from the on-air API.
        @Override
        public void didReceiveQueryResult(VobileSyncQuery query, JSONObject jsonObject) {
            stopCatch();
            getOnAirProgram();
        }

        // The log line includes the SDK code and description when an error object is present.
        @Override
        public void didFailWithError(VobileSyncQuery mobileSyncQuery, VobileSyncError error) {
            if (error != null) {
                LogUtil.e("Vobileクエリ失敗 code=" + error.errorCode + ", description=" + error.description);
            } else {
                LogUtil.e("Vobileクエリ失敗");
            }
            stopCatch();
            if (mQuery != null) {
                showResult(true, null);
            }
        }

        // Treated exactly like a failure: an error result, unless mQuery has already been cleared.
        @Override
        public void queryDidTimeout(VobileSyncQuery query) {
            stopCatch();
            LogUtil.e("Vobileクエリ失敗");
            if (mQuery != null) {
                showResult(true, null);
            }
        }

        // Stops catching without calling showResult, so no URL is written and the screen stays
        // open until the user cancels.
        @Override
        public void queryHadNoMatch(VobileSyncQuery query) {
            stopCatch();
        }
    };

//========================================================================================================================================
// Override
//========================================================================================================================================

    @Override
    protected void onNewIntent(Intent intent) {
        // Stores the new intent so that getIntent returns it; catching is not restarted here.
        setIntent(intent);
    }

    @AfterViews
    protected void afterViews() {
        // Runs once views are bound, so mImageAnimation is filled before startAnimation reads it.
        startCatch();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing mQuery here makes later failure and timeout callbacks skip showResult after the
        // screen loses focus.
        mQuery = null;
    }

    @Override
    public void finish() {
        super.finish();
        // Zero animation resources turn off the exit transition.
        overridePendingTransition(0, 0);
    }

    /**
     * Leaving this screen therefore goes through the cancel button, which also stops catching and
     * sets qrSuccessUrl.
     */
    @Override
    public void onBackPressed() {
        // Backキーを受け付けない
    }

//========================================================================================================================================
// UiThread
//========================================================================================================================================

    @UiThread
    protected void startCatch() {
        // ネットワークがつながっていない場合はすぐに終了する
        if (!NetworkManager.checkReachable(this)) {
            // Nothing starts in that case (no animation and no connection), and the screen stays
            // open until cancel.
            return;
        }

        // The animation starts first so that it is visible while the config loads and the service
        // connects.
        startAnimation();
        connectVobile();
    }

    @UiThread
    protected void stopCatch() {
        stopAnimation();

        // まだVobileのQueryが残っていればキャンセルする
        if (mQuery != null) {
            // stopQuery is called only for a running query, but the reference is dropped either
            // way, so a second stopCatch skips this block.
            if (isQuerying) {
                mQuery.stopQuery();
            }
            mQuery = null;
        }

        // Runs on every stop, even when the connection never succeeded.
        disconnectVobile();
    }

    @UiThread
    protected void startAnimation() {
        // Each start begins again at frame 0.
        mAnimationFrame = 0;
        mAnimationTimer = new Timer();
        // The task runs on the Timer thread with no delay and then every ANIMATION_INTERVAL ms;
        // view changes go through toggleImage, which is marked @UiThread.
        mAnimationTimer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        for (int i = 0; i < mImageAnimation.size(); i++) {
                            // Exactly one image is VISIBLE, the one whose index equals
                            // mAnimationFrame; all the others are GONE.
                            toggleImage(mImageAnimation.get(i), mAnimationFrame == i ? View.VISIBLE : View.GONE);
                        }
                        // Wraps around: with six images, frame 5 is followed by frame 0.
                        mAnimationFrame = mAnimationFrame == mImageAnimation.size() - 1 ? 0 : mAnimationFrame + 1;
                    }
                }, 0, ANIMATION_INTERVAL);

    }

    @UiThread
    protected void toggleImage(ImageView v, int visibility) {
        v.setVisibility(visibility);
    }

    @UiThread
    protected void stopAnimation() {
        // The null check lets stopAnimation run more than once, or before any start.
        if (mAnimationTimer != null) {
            mAnimationTimer.cancel();
            mAnimationTimer = null;
        }
    }

    /**
     * Fetches the SDK config file through ApiManager.defaultVobileConfig and connects the shared
     * service with it. Success continues to startQuery, and each failure path ends in stopCatch.
     */
    protected void connectVobile() {
        // ネットワークがつながっていない場合はすぐに終了する
        if (!NetworkManager.checkReachable(this)) {
            return;
        }

        ApiManager.defaultVobileConfig(this)
                .continueWith(new Continuation<File, Void>() {
                    @Override
                    public Void then(Task<File> task) throws Exception {
                        // Only a completed task that neither faulted nor was cancelled carries a
                        // usable File.
                        if (task.isCompleted() && !task.isFaulted() && !task.isCancelled()) {
                            LogUtil.d(task.getResult().toString());
                            try {
                                // The stream stays open while connectService runs and is closed in
                                // whichever listener callback fires.
                                final FileInputStream inputStream = new FileInputStream(task.getResult());

                                //Vobile SDKを作成
                                Log.d("AudioCatch", "VobileSDK Version = " + VobileSyncService.version());

                                VobileSyncService.sharedService().connectService(
                                        LinkageAudioCatchActivity.this,
                                        VOBILE_API_KEY,
                                        inputStream,
                                        null,
                                        new VobileSyncService.OnConnectListener() {
                                            @Override
                                            public void onServiceConnected() {
                                                // Connect success.
                                                LogUtil.e("Vobile接続成功");

                                                // The config stream is no longer needed once
                                                // connected.
                                                closeStream();

                                                // 成功したので、次の処理へ
                                                startQuery();
                                            }

                                            @Override
                                            public void onConnectionFailed(VobileSyncError vobileSyncError) {
                                                LogUtil.e("Vobile接続失敗");

                                                closeStream();
                                                stopCatch();
                                            }

                                            private void closeStream() {
                                                try {
                                                    inputStream.close();
                                                } catch (IOException e) {
                                                    LogUtil.e(e);
                                                }
                                            }
                                        }
                                );

                            } catch (Exception e) {
                                // A file that cannot be opened, or an exception from
                                // connectService, ends catching just like a failed connect.
                                LogUtil.e(e);
                                stopCatch();
                            }
                        } else {
                            // Reached when the config task faulted or was cancelled.
                            LogUtil.e("VobileConfig取得失敗");
                            stopCatch();
                        }
                        return null;
                    }
                });
    }

    @UiThread
    protected void startQuery() {
        // Creates an audio query that uses hints. The listener stores the query and initializes
        // it, after which the SDK calls didInitializeAudioWithQuery, which starts it.
        VobileSyncService.sharedService().createQuery(
                VobileSyncQueryType.VobileSyncQueryTypeAudioUsingHints,
                mVobileCallbacks,
                null,
                new VobileSyncService.OnQueryCreateListener() {
                    @Override
                    public void onQueryCreated(VobileSyncQuery query) {
                        // クエリ作成成功
                        mQuery = query;
                        query.initialize();
                    }

                    @Override
                    public void onCreationFailed(VobileSyncError error) {
                        // クエリ作成失敗
                        LogUtil.e("Vobileクエリ作成失敗 code=" + error.errorCode + ", description=" + error.description);
                        // Stopping comes before the toast so that the animation and connection end
                        // whatever happens next.
                        stopCatch();

                        ToastUtil.showShortToast("音声認識の起動に失敗しました");
                    }
                });
    }

    private void disconnectVobile() {
        VobileSyncService.sharedService().disconnect();
    }

    /**
     * Fetches the current on-air program after a match and turns the response into a result URL.
     */
    private void getOnAirProgram() {
        // ネットワークがつながっていない場合はすぐに終了する
        if (!NetworkManager.checkReachable(this)) {
            // Here no result is written and the screen stays open.
            return;
        }

        ApiManager.getOnAir()
                .continueWith(new Continuation<Map<String, Object>, Void>() {
                    @Override
                    public Void then(Task<Map<String, Object>> task) throws Exception {
                        // Anything other than a completed, successful response falls through to an
                        // error result.
                        if (task.isCompleted()) {
                            Map<String, Object> result = task.getResult();
                            if (ApiManager.isSuccess(result)) {
                                Map<String, Object> data = (Map<String, Object>) ApiManager.getData(result);
                                // Success with no active linkage still counts as success and
                                // passes a null id.
                                showResult(false, getLinkageId(data));
                                return null;
                            }
                        }
                        showResult(true, null);
                        return null;
                    }
                });
    }

    /**
     * Returns sound_linkage_id only when data.linkage_sound_catch.is_linkage equals the string
     * "1". For example, {is_linkage:"1", sound_linkage_id:"42"} gives "42", while is_linkage "0"
     * or a numeric 1 gives null.
     */
    private String getLinkageId(Map<String, Object> data) {
        if (data != null) {
            if (data.containsKey("linkage_sound_catch")) {
                Map<String, Object> linkage = (Map<String, Object>) data.get("linkage_sound_catch");
                if (linkage != null) {
                    if ("1".equals(linkage.get("is_linkage"))) {
                        return (String) linkage.get("sound_linkage_id");
                    }
                }
            }
        }
        return null;
    }

    /**
     * Does not stop catching itself; callers stop first, then the URL is stored and the screen
     * closes.
     */
    private void showResult(boolean isError, String linkage_sound_id) {
        // 結果としてQrSuccessUrlを更新して終了
        String url = BrowserManager.getURLForSoundLinkageResult(next, isError, linkage_sound_id);
        LogUtil.d("url = " + url);
        // Shared static field through which this screen reports its outcome.
        ContextManager.qrSuccessUrl = url;
        finish();
    }

    /**
     * Stops first so that the timer, query and service connection do not outlive the screen.
     */
    @Click(R.id.activity_linkage_audio_catch_btn_cancel)
    protected void buttonCancelPressed() {
        // 処理を停止する
        stopCatch();

        // QrSuccessUrlをトップ画面のURLに更新して終了
        String url = BrowserManager.getURLForSoundLinkageTop(prev);
        LogUtil.d("url = " + url);
        ContextManager.qrSuccessUrl = url;
        finish();
    }

}
