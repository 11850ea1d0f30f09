/*
 * Runs the audio-catch screen. Once the network check passes and RECORD_AUDIO is granted, it
 * animates three indicator images, connects the Vobile sync service with a config file fetched
 * through ApiManager, and runs an audio query. A query result stops the catch and fetches the
 * on-air program, which then passes through addMile (signed-in users only), addHistory (linked
 * programs only) and finally showResult on the host AppActivity, with error dialogs on some
 * failure branches. stopCatch resets the UI, cancels timers, stops a running query and disconnects
 * the service. It runs on connection, config and query failures, on a result, on no match and in
 * onStop. The animation counter and timer, the current query and the isQuerying flag are shared
 * between the UI methods and the SDK callbacks.
 */
package jp.co.syrodex.secondscreen.ui.fragment.audiocatch;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v13.app.FragmentCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import bolts.Continuation;
import bolts.Task;

import com.pelnono.dialog.CustomDialog;
import com.pelnono.dialog.CustomDialogInfo;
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
import jp.co.syrodex.secondscreen.manager.core.PersistentManager;
import jp.co.syrodex.secondscreen.manager.network.ApiManager;
import jp.co.syrodex.secondscreen.manager.network.NetworkManager;
import jp.co.syrodex.secondscreen.ui.activity.AppActivity;
import jp.co.syrodex.secondscreen.ui.fragment.base.BaseFragment;
import jp.co.syrodex.secondscreen.util.LogUtil;
import jp.co.syrodex.secondscreen.util.ToastUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.IgnoreWhen;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.ViewsById;
import org.json.JSONObject;

/**
 * 音声キャッチ画面
 */
@EFragment(R.layout.fragment_audio_catch)
public class AudioCatchFragment extends BaseFragment
{
    // VOBILE
    static final String TAG = "AudioCatchFragment";
    /**
     * Key passed to VobileSyncService.connectService in connectVobile.
     */
    static final String VOBILE_API_KEY = "YOUR_VOBILE_API_KEY";
    static final int QUERY_TIMEOUT = 5000;
    /**
     * Period in milliseconds of the indicator timer started in _startCatch, so the images step
     * through four frames at one frame per second.
     */
    static final int ANIMATION_INTERVAL = 1000;

    // タイトルバー
    @AfterViews
    protected void afterViews()
    {
        // Starts idle, with the message label and all three indicator images (frame 3) shown,
        // which is the same state that stopCatch restores.
        setupTitlebar("音声キャッチ", false);
        toggleProgress(false);
        setAnimationFrame(3);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen tears down the catch, so no timer, query or service connection stays
        // active after the fragment stops.
        stopCatch();
    }

    @ViewById(R.id.fragment_audio_catch_lbl_message)
    TextView mLabelMessage;
    @ViewById(R.id.fragment_audio_catch_lbl_progress)
    TextView mLabelProgress;
    @ViewById(R.id.fragment_audio_catch_btn_start)
    Button mButtonStart;
    @ViewsById({R.id.fragment_audio_catch_img_01, R.id.fragment_audio_catch_img_02, R.id.fragment_audio_catch_img_03})
    List<ImageView> mImageAnimation;

    /**
     * A tick count that keeps growing; only its value modulo 4 is used as the frame.
     */
    int mAnimationFrame;
    /**
     * Set in _startCatch and cancelled and cleared by stopCatch.
     */
    Timer mAnimationTimer;

    // VOBILE
    VobileSyncQuery mQuery;
    /**
     * Cancelled and cleared by stopCatch whenever it is set.
     */
    Timer mTimeoutTimer;

    /**
     * SDK callbacks for the query created in startQuery; they keep isQuerying in step with the
     * query and route results and failures into stopCatch.
     */
    VobileSyncQueryActivityCallbacks mVobileCallbacks = new VobileSyncQueryActivityCallbacks() {
        @Override
        public void didInitializeAudioWithQuery(VobileSyncQuery query) {
            // stopCatch calls stopQuery only while this flag is true, and it becomes true only in
            // didStartQuery.
            isQuerying = false;
            query.startQuery();
        }

        @Override
        public void didStartQuery(VobileSyncQuery query) {
            isQuerying = true;
        }

        @Override
        public void didEndQuery(VobileSyncQuery query, long duration) {
            isQuerying = false;
        }

        @Override
        public void didReceiveQueryResult(VobileSyncQuery query, JSONObject result) {
            // Teardown comes first, then the on-air lookup; the JSON result itself is not read,
            // because the server is asked which program is on air.
            stopCatch();
            getOnAirProgram();
        }

        @Override
        public void didFailWithError(VobileSyncQuery query, VobileSyncError error) {
            // The SDK may pass a null error, so the code and description are logged only when it
            // is present.
            if (error != null) {
                LogUtil.e("Vobileクエリ失敗 code=" + error.errorCode + ", description=" + error.description);
            } else {
                LogUtil.e("Vobileクエリ失敗");
            }
            stopCatch();

            // エラーダイアログ表示
            if (!isAdded() || isRemoving()) {
                return;
            }

            // The dialog is shown only while mQuery still refers to a query.
            if(mQuery != null){
                String message = "現在放送中の番組を音声キャッチできません。\nテレビの近くでキャッチしてください。";
                showErrorDialog(message);
            }
        }

        @Override
        public void queryDidTimeout(VobileSyncQuery query) {
            stopCatch();
            LogUtil.e("Vobileクエリ失敗");

            // エラーダイアログ表示
            if (!isAdded() || isRemoving()) {
                return;
            }

            if(mQuery != null){
                String message = "現在放送中の番組を音声キャッチできません。\nテレビの近くでキャッチしてください。";
                showErrorDialog(message);
            }
        }

        @Override
        public void queryHadNoMatch(VobileSyncQuery query) {
            // No match ends the catch without any dialog.
            stopCatch();
        }
    };

    /**
     * Read by stopCatch to decide whether the SDK query must be stopped.
     */
    boolean isQuerying;

    /**
     * Entry point from the start button. Nothing happens without network. Without RECORD_AUDIO the
     * system prompt is shown and onRequestPermissionsResult continues the flow.
     */
    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    protected void startCatch() {
        if (!NetworkManager.checkReachable(getActivity())) {
            return;
        }

        int checkSelfPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO);
        if (checkSelfPermission == PackageManager.PERMISSION_GRANTED) {
            _startCatch();
        } else {
            // The answer comes back to onRequestPermissionsResult under
            // TAG_CODE_PERMISSION_RECORD_AUDIO.
            FragmentCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, TAG_CODE_PERMISSION_RECORD_AUDIO);
        }
    }

    private static final int TAG_CODE_PERMISSION_RECORD_AUDIO = 1;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case TAG_CODE_PERMISSION_RECORD_AUDIO: {
                // An empty grantResults array, as when the request is interrupted, counts as a
                // denial and shows the failure toast.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    _startCatch();
                } else {
                    Toast.makeText(getActivity(), "音声キャッチに失敗しました", Toast.LENGTH_LONG).show();
                }
            }
            break;
            default :
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Starts the catch once permission is confirmed; the button stays disabled until stopCatch, so
     * it cannot start a second catch while one runs.
     */
    protected void _startCatch() {
        toggleProgress(true);
        mButtonStart.setEnabled(false);

        mAnimationFrame = 0;
        mAnimationTimer = new Timer();
        // Fires at once and then every ANIMATION_INTERVAL on the Timer's own thread, producing
        // frames 0, 1, 2, 3, 0 and so on; setAnimationFrame is @UiThread, so the view changes are
        // posted to the UI thread.
        mAnimationTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                setAnimationFrame(mAnimationFrame % 4);
                mAnimationFrame++;
            }
        }, 0, ANIMATION_INTERVAL);

        // Connection and query run asynchronously, so this method returns at once.
        connectVobile();
    }

    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    @UiThread
    protected void stopCatch() {
        toggleProgress(false);
        mButtonStart.setEnabled(true);

        // Frame 3 shows all three images, which is the idle look.
        setAnimationFrame(3);
        if (mAnimationTimer != null) {
            mAnimationTimer.cancel();
            mAnimationTimer = null;
        }

        if (mTimeoutTimer != null) {
            mTimeoutTimer.cancel();
            mTimeoutTimer = null;
        }

        if (mQuery != null) {
            // stopQuery is sent only to a query that the SDK has reported as started.
            if (isQuerying) {
                mQuery.stopQuery();
            }
            mQuery = null;
        }

        // disconnect is called even when the service never connected.
        disconnectVobile();
    }

    @Click(R.id.fragment_audio_catch_btn_start)
    protected void buttonStartPressed() {
        startCatch();
    }

    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    protected void toggleProgress(boolean isProgress) {
        if (isProgress) {
            mLabelMessage.setVisibility(View.GONE);
            mLabelProgress.setVisibility(View.VISIBLE);

        } else {
            mLabelMessage.setVisibility(View.VISIBLE);
            mLabelProgress.setVisibility(View.GONE);
        }
    }

    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    @UiThread
    protected void setAnimationFrame(int frame) {
        // Any value outside 0..3 falls back to 3, which shows every image.
        if (frame < 0 || 3 < frame) {
            frame = 3;
        }

        for (ImageView imageView : mImageAnimation) {
            imageView.setVisibility(View.GONE);
        }
        // The cases fall through: 3 shows images 1 to 3, 2 shows images 1 and 2, 1 shows image 1,
        // and 0 leaves all of them hidden.
        switch (frame) {
            case 3:
                mImageAnimation.get(2).setVisibility(View.VISIBLE);
            case 2:
                mImageAnimation.get(1).setVisibility(View.VISIBLE);
            case 1:
                mImageAnimation.get(0).setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    protected void connectVobile() {
        if (!NetworkManager.checkReachable(getActivity())) {
            return;
        }
        // Fetches the Vobile config as a File; the continuation opens it as the stream that the
        // SDK reads while connecting.
        ApiManager.defaultVobileConfig(getActivity())
                .continueWith(new Continuation<File, Void>() {
                    @Override
                    public Void then(Task<File> task) throws Exception {
                        // Only a task that completed without a fault or cancellation carries a
                        // usable File; any other task ends the catch.
                        if (task.isCompleted() && !task.isFaulted() && !task.isCancelled()) {
                            LogUtil.d(task.getResult().toString());
                            try {
                                final FileInputStream inputStream = new FileInputStream(task.getResult());
                                Log.d("AudioCatch", "VobileSDK Version = " + VobileSyncService.version());
                                // The stream stays open until one of the two connect callbacks
                                // closes it.
                                VobileSyncService.sharedService().connectService(getActivity(), VOBILE_API_KEY,
                                        inputStream, null,
                                        new VobileSyncService.OnConnectListener() {
                                            @Override
                                            public void onServiceConnected() {
                                                LogUtil.e("Vobile接続成功");
                                                closeStream();
                                                // The query starts only if the fragment is still
                                                // attached, since the user may have left while the
                                                // service was connecting.
                                                if (isAdded() && !isRemoving()) {
                                                    startQuery();
                                                }
                                            }

                                            @Override
                                            public void onConnectionFailed(VobileSyncError error) {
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
                                // An exception while opening the file or connecting ends the
                                // catch.
                                LogUtil.e(e);
                                stopCatch();
                            }
                        } else {
                            LogUtil.e("VobileConfig取得失敗");
                            stopCatch();
                        }
                        return null;
                    }
                });
    }

    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    @UiThread
    protected void startQuery() {
        // Creates an audio query that reports to mVobileCallbacks; initializing it in
        // onQueryCreated leads to didInitializeAudioWithQuery, which starts it.
        VobileSyncService.sharedService().createQuery(VobileSyncQueryType.VobileSyncQueryTypeAudioUsingHints, mVobileCallbacks, null, new VobileSyncService.OnQueryCreateListener() {
            @Override
            public void onQueryCreated(VobileSyncQuery query) {
                if (isAdded() && !isRemoving()) {
                    // Kept so that stopCatch can stop it and the error callbacks can see that a
                    // catch is still live.
                    mQuery = query;
                    mQuery.initialize();
                }
            }

            @Override
            public void onCreationFailed(VobileSyncError error) {
                LogUtil.e("Vobileクエリ作成失敗 code=" + error.errorCode + ", description=" + error.description);
                stopCatch();
                if (isAdded() && !isRemoving()) {
                    ToastUtil.showShortToast("音声認識の起動に失敗しました");
                }
            }
        });
    }

    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    protected void disconnectVobile() {
        VobileSyncService.sharedService().disconnect();
    }

    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    protected void getOnAirProgram() {
        if (!NetworkManager.checkReachable(getActivity())) {
            return;
        }
        ApiManager.getOnAir()
                .continueWith(new Continuation<Map<String, Object>, Void>() {
                    @Override
                    public Void then(Task<Map<String, Object>> task) throws Exception {
                        if (task.isCompleted()) {
                            Map<String, Object> response = task.getResult();
                            // A response that ApiManager.isSuccess rejects is dropped without any
                            // message.
                            if (ApiManager.isSuccess(response)) {
                                Map<String, Object> data = (Map<String, Object>)ApiManager.getData(response);
                                if(PersistentManager.isSignedIn()){
                                    addMile(data);
                                }else{
                                    if(isLinkage(data)) {
                                        addHistory(data);
                                    } else {
                                        showResult(data);
                                    }
                                }
                            }
                        }
                        return null;
                    }
                });
    }

    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    protected void addMile(final Map<String,Object> data) {
        if (!NetworkManager.checkReachable(getActivity())) {
            return;
        }
        // These fields are sent to the mile API, and showResult later reads them again from the
        // same map.
        final String eventId = (String) data.get("event_id");
        final String onAirDate = (String) data.get("onair_date");
        final String mile = (String) data.get("mile");

        ApiManager.addMile(PersistentManager.getUuid(), eventId, onAirDate, mile)
                .continueWith(new Continuation<Map<String, Object>, Void>() {
                    @Override
                    public Void then(Task<Map<String, Object>> task) throws Exception {
                        if (task.isCompleted()) {
                            Map<String, Object> response = task.getResult();
                            if (ApiManager.isSuccess(response)) {
                                if(isLinkage(data)) {
                                    addHistory(data);
                                } else {
                                    showResult(data);
                                }
                            } else {
                                // Only the first server message is checked; code I0300 is the case
                                // the dialog text describes as mile already granted, and any other
                                // code is dropped silently.
                                List<Map<String, String>> messages = ApiManager.getMessages(response);
                                if (messages != null && !messages.isEmpty()) {
                                    Map<String, String> message = messages.get(0);
                                    if (message != null) {
                                        if ("I0300".equals(message.get("code"))) {
                                            if(isLinkage(data)) {
                                                // Marks the map so that showResult passes duplicate
                                                // as true for a linked program.
                                                data.put("duplicate", "1");
                                                addHistory(data);
                                            } else {
                                                // error messageを表示
                                                showErrorDialog("この番組は既に視聴マイル付与済みです");
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        return null;
                    }
                });
    }

    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    protected void addHistory(final Map<String,Object> data) {
        // Returns without a request when the data is null or has no linkage block.
        if (data == null || ! data.containsKey("linkage_sound_catch")) {
            return;
        }
        final Map<String, String> linkageSoundCatch = (Map<String, String>) data.get("linkage_sound_catch");
        final String soundLinkageId = (String)linkageSoundCatch.get("sound_linkage_id");
        ApiManager.addHistory(PersistentManager.getUuid(), soundLinkageId)
                .continueWith(new Continuation<Map<String, Object>, Void>() {
                    @Override
                    public Void then(Task<Map<String, Object>> task) throws Exception {
                        if (task.isCompleted()) {
                            Map<String, Object> response = task.getResult();
                            if (ApiManager.isSuccess(response)) {
                                showResult(data);
                            } else {
                                // A rejected history request shows an error dialog instead of the
                                // result.
                                showErrorDialog("音声キャッチに失敗しました。");
                            }
                        }
                        return null;
                    }
                });
    }

    /**
     * True only when linkage_sound_catch exists, is non-null and its is_linkage equals the string
     * "1"; "0", a missing key or null data all give false.
     */
    private boolean isLinkage(Map<String,Object> data){
        if(data != null && data.containsKey("linkage_sound_catch")) {
            Map<String, String> linkageSoundCatch = (Map<String, String>) data.get("linkage_sound_catch");
            if(linkageSoundCatch != null){
                return "1".equals(linkageSoundCatch.get("is_linkage"));
            }
        }
        return false;
    }

    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    protected void showResult(Map<String, Object> data) {
        final String eventId = (String) data.get("event_id");
        final String onAirDate = (String) data.get("onair_date");
        final String mile = (String) data.get("mile");
        final String programName = (String) data.get("program_name");
        final String imageUrl = (String) data.get("img_url");

        final boolean isLinkage = isLinkage(data);
        // Set only by addMile when the server answers with code I0300.
        final boolean duplicate = "1".equals(data.get("duplicate"));

        // sound_linkage_id stays null for programs that are not linked, and the host activity must
        // be an AppActivity for the cast below.
        String sound_linkage_id = null;

        if(isLinkage) {
             Map<String, String> linkageSoundCatch = (Map<String, String>) data.get("linkage_sound_catch");
             sound_linkage_id = (String)linkageSoundCatch.get("sound_linkage_id");
        }

        ((AppActivity) getActivity()).showAudioCatchResult(PersistentManager.isSignedIn(), eventId, onAirDate, programName, imageUrl, mile, isLinkage, sound_linkage_id, duplicate);
    }

    /**
     * エラーダイアログ表示
     *
     * @param strTitle      表示するメッセージ
     */
    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    protected void showErrorDialog(final String strTitle )
    {
        //CustomDialogActivityの呼び出し
        Intent intent = new Intent(getActivity(), CustomDialog.class);

        // Launches the CustomDialog activity, with the message wrapped in a CustomDialogInfo
        // stored under BUNDLE_KEY.
        Bundle bundle = new Bundle();

        CustomDialogInfo cuttomDialogInfo = new CustomDialogInfo();
        cuttomDialogInfo.setMsg(strTitle);

        // The listener is a static field on CustomDialogInfo, so this no-op replaces any listener
        // that was set before it.
        CustomDialogInfo.mOnPositiveButtonClickListener = new CustomDialogInfo.OnPositiveButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View view) {

            }
        };

        bundle.putParcelable(CustomDialogInfo.BUNDLE_KEY, cuttomDialogInfo);
        intent.putExtras(bundle);

        // Needs an attached fragment, because getActivity() is used both here and for the Intent.
        getActivity().startActivity(intent);
    }

}
