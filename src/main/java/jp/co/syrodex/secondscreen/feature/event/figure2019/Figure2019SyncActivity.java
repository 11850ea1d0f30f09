/*
 * Drives a second-screen viewer that matches the device to a broadcast by listening to audio and
 * then plays a matching video stream. getData loads a JSON schedule, fills the camera footer or
 * the live footer, loads the help and alert images, and then shows a fading splash. The start
 * button runs an audio match; its callbacks store the match time, start the player, and send the
 * advertising ID. Player callbacks then move the screen from waiting to playing. The ViewState
 * field records the current step and is checked so that late callbacks don't change the screen
 * after the user has moved on.
 */
package jp.co.syrodex.secondscreen.feature.event.figure2019;

import android.Manifest;
import android.animation.Animator;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v13.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import bolts.Continuation;
import bolts.Task;

import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.syrodex.secondscreen.R;
import jp.co.syrodex.secondscreen.manager.core.ContextManager;
import jp.co.syrodex.secondscreen.manager.network.ApiManager;
import jp.co.syrodex.secondscreen.manager.network.NetworkManager;
import jp.co.syrodex.secondscreen.manager.network.ResourceManager;
import jp.co.syrodex.secondscreen.manager.tv.AudioCatchManager;
import jp.co.syrodex.secondscreen.manager.tv.AudioSyncManager;
import jp.co.syrodex.secondscreen.util.LogUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.ViewsById;

@EActivity(R.layout._figure_2019_activity)
public class Figure2019SyncActivity extends Activity implements AudioSyncManager.Callbacks, AudioCatchManager.Callbacks, Figure2019SyncPlayer.FigureSyncPlayerListener {

    /**
     * Request code passed to requestPermissions in startSync and matched in
     * onRequestPermissionsResult; results with any other code go to the superclass.
     */
    private static final int TAG_CODE_PERMISSION_RECORD_AUDIO = 1;
    /**
     * Milliseconds each sync-animation frame stays on screen; with six frames, one full cycle
     * takes 6 × 150 = 900 ms.
     */
    private static final int SYNC_ANIMATION_INTERVAL = 150;

    /**
     * Normal flow is NOT_INITIALIZED → SPLASH → MAIN → SYNCING → WAITING → PLAYING. HOW_TO,
     * SYNC_FAILED and RESYNCING branch off from that path, and TERMINATING stops finish() from
     * calling exitAction again.
     */
    private enum ViewState {
        UNKNOWN,
        NOT_INITIALIZED,
        SPLASH,
        MAIN,
        HOW_TO,
        SYNCING,
        WAITING,
        PLAYING,
        SYNC_FAILED,
        RESYNCING,
        TERMINATING,
        ERROR,
    }

    @ViewById(R.id.activity_figuresync_splash)
    View mSplashView;

    @ViewById(R.id.activity_figuresync_main)
    View mMainView;

    @ViewById(R.id.activity_figuresync_howto)
    View mHowToView;

    @ViewById(R.id.activity_figuresync_initial)
    View mInitialView;

    @ViewById(R.id.activity_figuresync_wait)
    View mWaitView;

    @ViewById(R.id.activity_figuresync_player)
    SimpleExoPlayerView mExoPlayerView;

    @ViewById(R.id.activity_figuresync_alert)
    View mAlertView;

    @ViewById(R.id.activity_figuresync_playback)
    View mPlayerView;

    @ViewById(R.id.activity_figuresync_sync)
    View mCatchView;

    @ViewById(R.id.figuresync_footer)
    View mControlView;

    @ViewById(R.id.figuresync_footer_live)
    View mControlLiveView;

    @ViewById(R.id.figuresync_image_howto)
    ImageView mHowToImageView;

    @ViewById(R.id.figuresync_image_alert)
    ImageView mAlertImageView;

    /**
     * Frames of the sync animation in display order; toggleImage shows exactly one of them and
     * hides the rest.
     */
    @ViewsById({R.id.figuresync_sync_img_01, R.id.figuresync_sync_img_02, R.id.figuresync_sync_img_03, R.id.figuresync_sync_img_04, R.id.figuresync_sync_img_05, R.id.figuresync_sync_img_06})
    List<ImageView> mImageAnimation;

    @ViewById(R.id.figuresync_footer_camera1)
    View mFooterCameraView1;

    @ViewById(R.id.figuresync_footer_camera2)
    View mFooterCameraView2;

    @ViewById(R.id.figuresync_footer_camera3)
    View mFooterCameraView3;

    /**
     * Labels, buttons and mCameras share index order, so label i names the stream that button i
     * selects.
     */
    @ViewsById({R.id.figuresync_txt_camera_1, R.id.figuresync_txt_camera_2, R.id.figuresync_txt_camera_3})
    List<TextView> mCameraTexts;

    @ViewsById({R.id.figuresync_btn_camera_1, R.id.figuresync_btn_camera_2, R.id.figuresync_btn_camera_3})
    List<ImageButton> mCameraButtons;

    private Figure2019SyncPlayer mPlayer;
    private AudioSyncManager mSyncManager;
    private AudioCatchManager mCatchManager;
    /**
     * Wall-clock milliseconds at which the matched content was at position zero; startPlayback
     * subtracts it from the current time to find the resume point.
     */
    private long mOriginTime;
    private double mOffset;
    private String mContentId;
    private List<String> mCameras;
    private Figure2019SyncData mData;
    /**
     * Zero-based index of the selected camera; the stream URL uses this value plus one.
     */
    private int mCameraIndex;
    /**
     * Resting Y of the two footers, read in setup; showFooter translates to it and hideFooter
     * translates past it by the footer height.
     */
    private float mDefaultFooterPosition;
    private float mDefaultFooterLivePosition;
    private boolean mIsLive;
    /**
     * Pending auto-hide timer for the footer. It is written on the UI thread and cleared on the
     * timer thread, so every access synchronizes on the activity.
     */
    private Timer mFooterAnimationTimer;
    private Timer mSyncAnimationTimer;
    /**
     * Index of the next animation frame; the animation timer thread advances it and wraps it to
     * zero after the last frame.
     */
    private int mSyncAnimationFrame;

    private ViewState mState = ViewState.UNKNOWN;

    //region Activity Lifecycle

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Marks the activity as created but without loaded data; setup and getData run later, once
        // the views are injected.
        mState = ViewState.NOT_INITIALIZED;
    }

    @AfterViews
    protected void afterViews() {
        // setup reads view positions and creates managers that need injected views, so it runs
        // here rather than in onCreate.
        setup();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Keeps the screen awake and hides the system bars every time the screen comes back to the
        // foreground.
        resumeAction();
    }

    @Override
    public void onPause() {
        // Stops any sync or playback in progress before the activity goes to the background.
        pauseAction();
        super.onPause();
    }

    @Override
    public void finish() {
        // exitAction sets TERMINATING before calling finish, so this guard stops the finish →
        // exitAction → finish path from repeating.
        if (mState != ViewState.TERMINATING) {
            exitAction();
        }
        super.finish();
        //disable back animation
        overridePendingTransition(0, 0);
    }

    @Override
    public void onBackPressed() {
        //back button is disabled on this screen
    }

    //endregion

    //region Click Handlers

    @Click(R.id.figuresync_alert_btn_cancel)
    protected void onMainTopButtonPressed() {
        exitAction();
    }

    @Click(R.id.figuresync_btn_howto)
    protected void onHowToButtonPressed() {
        showHowToAction();
    }

    @Click(R.id.figuresync_howto_btn_cancel)
    protected void onHowToCloseButtonPressed() {
        closeHowToAction();
    }

    @Click(R.id.figuresync_alert_btn_close)
    protected void onAlertCloseButtonPressed() { closeAlertAction(); }

    @Click(R.id.figuresync_btn_start)
    protected void onStartButtonPressed() {
        startSyncAction();
    }

    @Click(R.id.figuresync_btn_cancel)
    protected void onCancelButtonPressed() {
        cancelSyncAction();
    }

    @Click(R.id.figuresync_btn_back)
    protected void onResyncButttonPressed() {
        reSyncAction();
    }

    @Click({R.id.figuresync_button, R.id.figuresync_sub_footer_button})
    protected void onFooterTopButtonPressed() {
        closePlayerAction();
    }

    @Click(R.id.figuresync_player_touch_panel)
    protected void onPlayerTouched() {
        toggleFooterAction();
    }

    @Click({R.id.figuresync_btn_camera_1, R.id.figuresync_btn_camera_2, R.id.figuresync_btn_camera_3})
    protected void onCameraButtonPressed(ImageButton btn) {
        // indexOf maps the pressed button to its position in mCameraButtons (0 to 2), which is
        // also its index in mCameras.
        switchCameraAction(mCameraButtons.indexOf(btn));
    }

    //endregion

    //region UI

    @UiThread
    protected void toggleFullScreen(boolean isFullScreen) {
        View decorView = getWindow().getDecorView();
        if (isFullScreen) {
            if(Build.VERSION.SDK_INT > 18) {
                // API 19以上の場合、フルスクリーンにする
                int flags = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                decorView.setSystemUiVisibility(flags);
            } else {
                //to hide navigation bar
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
            }
        } else {
            // Brings back the status and navigation bars while the screen is paused.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    //endregion

    @UiThread
    protected void resumeAction() {
        LogUtil.d("IN");
        // Undone in pauseAction, so the screen only stays awake while this activity is in the
        // foreground.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        toggleFullScreen(true);
    }

    //region Actions

    @UiThread
    protected void pauseAction() {
        LogUtil.d("IN");
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        toggleFullScreen(false);

        // A sync in progress is cancelled and playback is closed, so resuming always starts from
        // the MAIN screen; other states are left unchanged.
        switch (mState) {
            case SYNCING:
                cancelSyncAction();
                break;
            case RESYNCING:
                cancelSyncAction();
                break;
            case WAITING:
                closePlayerAction();
                break;
            case PLAYING:
                closePlayerAction();
                break;
            default:
                break;
        }
    }

    @UiThread
    protected void showSplashAction() {
        LogUtil.d("IN");
        mState = ViewState.SPLASH;

        // One-second fade-in of the main view; showInitialAction runs when the fade ends and moves
        // the state from SPLASH to MAIN.
        AlphaAnimation fadeAnimation = new AlphaAnimation(0f, 1f);
        fadeAnimation.setDuration(1000);
        fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation a) {}

            @Override
            public void onAnimationRepeat(Animation a) {}

            @Override
            public void onAnimationEnd(Animation a) {
                showInitialAction();
            }
        });

        mMainView.startAnimation(fadeAnimation);
        mMainView.setVisibility(View.VISIBLE);
    }

    @UiThread
    protected void showInitialAction() {
        LogUtil.d("IN");
        // Returns from any later step: stops the animation, dismisses the HUD, hides the overlays
        // and the sync/wait/player views, and shows only the initial view.
        stopAnimation();
        ContextManager.dismissHUD(this);

        mAlertView.setVisibility(View.GONE);
        mHowToView.setVisibility(View.GONE);

        mCatchView.setVisibility(View.GONE);
        mWaitView.setVisibility(View.GONE);
        mPlayerView.setVisibility(View.GONE);

        mInitialView.setVisibility(View.VISIBLE);
        mMainView.setVisibility(View.VISIBLE);
        mState = ViewState.MAIN;
    }

    @UiThread
    protected void showHowToAction() {
        LogUtil.d("IN");
        mHowToView.setVisibility(View.VISIBLE);
        mState = ViewState.HOW_TO;
    }

    @UiThread
    protected void closeHowToAction() {
        LogUtil.d("IN");
        showInitialAction();
    }

    @UiThread
    protected void startSyncAction() {
        LogUtil.d("IN");
        // Each sync starts on the first camera, because stream URLs are built from mCameraIndex.
        selectCamera(0);
        startAnimation();

        mInitialView.setVisibility(View.GONE);
        mCatchView.setVisibility(View.VISIBLE);

        mState = ViewState.SYNCING;
        // The result comes back through didSync/syncFailed or didCatch/catchFailed, depending on
        // the live flag.
        startSync();
    }

    @UiThread
    protected void cancelSyncAction() {
        LogUtil.d("IN");
        // The views are reset first so the state leaves SYNCING. stopSync stops both managers
        // because either one may be running.
        showInitialAction();
        stopSync();
        stopPlayback();
    }

    @UiThread
    protected void showAlertAction() {
        LogUtil.d("IN");
        stopAnimation();
        ContextManager.dismissHUD(this);

        // The initial view stays under the alert, so closing the alert leads straight back to
        // MAIN.
        toggleFullScreen(true);

        mWaitView.setVisibility(View.GONE);
        mPlayerView.setVisibility(View.GONE);
        mCatchView.setVisibility(View.GONE);
        mInitialView.setVisibility(View.VISIBLE);

        mAlertView.setVisibility(View.VISIBLE);
        mState = ViewState.SYNC_FAILED;
    }

    @UiThread
    protected void closeAlertAction() {
        LogUtil.d("IN");
        showInitialAction();
    }

    @UiThread
    protected void showWaitAction() {
        LogUtil.d("IN");
        stopAnimation();
        ContextManager.dismissHUD(this);

        toggleFullScreen(true);

        mCatchView.setVisibility(View.GONE);
        mPlayerView.setVisibility(View.GONE);
        mWaitView.setVisibility(View.VISIBLE);

        mState = ViewState.WAITING;
    }

    @UiThread
    protected void switchCameraAction(int index) {
        LogUtil.d("IN");
        // selectCamera disables the selected button, so a repeat press can't reach here; the check
        // also skips an index that is already active.
        if (mCameraIndex != index) {
            selectCamera(index);
            // Restarts on the new camera. startPlayback works out the offset again from
            // mOriginTime, so the new stream joins at the current point of the broadcast, and the
            // screen waits until the player reports a start.
            mPlayer.stop(false);
            startPlayback();
            showWaitAction();
        }
    }

    @UiThread
    protected void showPlayerAction() {
        LogUtil.d("IN");
        stopAnimation();
        ContextManager.dismissHUD(this);

        toggleFullScreen(true);

        mCatchView.setVisibility(View.GONE);
        mWaitView.setVisibility(View.GONE);
        mPlayerView.setVisibility(View.VISIBLE);

        mState = ViewState.PLAYING;
    }

    @UiThread
    protected void reSyncAction() {
        LogUtil.d("IN");
        // The HUD stays up while the audio is matched again; showWaitAction or showAlertAction
        // dismisses it once the match succeeds or fails.
        ContextManager.showHUD(this, "再同期中");
        stopPlayback();
        mState = ViewState.RESYNCING;
        startSync();
    }

    @UiThread
    protected void closePlayerAction() {
        LogUtil.d("IN");
        stopPlayback();
        showInitialAction();
    }

    @UiThread
    protected void toggleFooterAction() {
        LogUtil.d("IN");
        toggleFooter(true, true);
    }

    @UiThread
    protected void systemErrorAction() {
        LogUtil.d("ERROR!!!");
    }

    @UiThread
    protected void exitAction() {
        LogUtil.d("IN");
        // Set before finish, so the finish override doesn't call this method again.
        mState = ViewState.TERMINATING;
        finish();
    }

    //endregion

    //region System

    void setup() {
        // Managers and player take this activity as their callback target; the footer Y values are
        // read now, before any translation moves the footers.
        mCatchManager = new AudioCatchManager(this);
        mSyncManager = new AudioSyncManager(this);
        mPlayer = new Figure2019SyncPlayer(this, this);

        mDefaultFooterPosition = mControlView.getY();
        mDefaultFooterLivePosition = mControlLiveView.getY();

        selectCamera(0);
        getData();
    }

    protected void getData() {
        LogUtil.d("IN");
        // With no network the screen closes at once instead of showing the splash.
        if(!NetworkManager.checkReachable(this)) {
            exitAction();
            return;
        }
        ResourceManager.getJson("tmc/config/figure_data.json").continueWith(new Continuation<Map<String,Object>, Void>() {
            @Override
            public Void then(Task<Map<String, Object>> task) throws Exception {
                // A missing, failed, cancelled or empty result closes the screen.
                if (!task.isCompleted() || task.isFaulted() || task.isCancelled() || task.getResult() == null) {
                    exitAction();
                    return null;
                }

                // Wraps a HashMap copy of the map returned by getJson. On a data error,
                // systemErrorAction only logs, and the splash is never shown.
                mData = new Figure2019SyncData(new HashMap<String, Object>(task.getResult()));
                if (mData.hasError()) {
                    systemErrorAction();
                    return null;
                }

                Map<String, Object> schedule = mData.getSchedule();
                // The schedule gives the camera name list and the live flag; without a schedule
                // both fields keep their current values.
                if(schedule != null) {
                    mCameras = (List) schedule.get("cameras");
                    mIsLive = (Boolean) schedule.get("live");
                }

                // Live mode uses the live footer and has no camera buttons; otherwise at least one
                // camera name is needed, and an empty list closes the screen.
                if (mIsLive) {
                    mControlView.setVisibility(View.GONE);
                    mControlLiveView.setVisibility(View.VISIBLE);
                } else if (mCameras != null && !mCameras.isEmpty()) {
                    mControlView.setVisibility(View.VISIBLE);
                    mControlLiveView.setVisibility(View.GONE);
                    // Clears every label first so buttons without a camera name show no text.
                    for (int i = 0; i < mCameraButtons.size(); i++) {
                        mCameraTexts.get(i).setText(null);
                    }
                    for (int i = 0; i < mCameras.size(); i++) {
                        mCameraTexts.get(i).setText(mCameras.get(i));
                    }

                    // The footer layout depends on the camera count; for example, two cameras show
                    // only the second footer view.
                    switch (mCameras.size()) {
                        case 1:
                            mFooterCameraView1.setVisibility(View.VISIBLE);
                            mFooterCameraView2.setVisibility(View.GONE);
                            mFooterCameraView3.setVisibility(View.GONE);
                            break;
                        case 2:
                            mFooterCameraView1.setVisibility(View.GONE);
                            mFooterCameraView2.setVisibility(View.VISIBLE);
                            mFooterCameraView3.setVisibility(View.GONE);
                            break;
                        case 3:
                            mFooterCameraView1.setVisibility(View.GONE);
                            mFooterCameraView2.setVisibility(View.VISIBLE);
                            mFooterCameraView3.setVisibility(View.VISIBLE);
                            break;
                    }
                } else {
                    exitAction();
                    return null;
                }

                // 画像のロード
                ResourceManager.getImage(mData.getHowToImagePath()).continueWith(new Continuation<byte[], Void>() {
                    @Override
                    public Void then(Task<byte[]> task) throws Exception {
                        // Image loading failures are only logged; the related ImageView stays
                        // empty, and the flow goes on.
                        if (!task.isCompleted()) {
                            LogUtil.e(task.getError());
                            return null;
                        }
                        byte[] data = task.getResult();
                        LogUtil.d(data + "");
                        if (data == null) {
                            return null;
                        }
                        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        mHowToImageView.setImageBitmap(bitmap);
                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR);
                ResourceManager.getImage(mData.getFailedImagePath()).continueWith(new Continuation<byte[], Void>() {
                    @Override
                    public Void then(Task<byte[]> task) throws Exception {
                        if (!task.isCompleted()) {
                            LogUtil.e(task.getError());
                            return null;
                        }
                        byte[] data = task.getResult();
                        LogUtil.d(data + "");
                        if (data == null) {
                            return null;
                        }
                        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        mAlertImageView.setImageBitmap(bitmap);
                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR);

                // The splash starts 500 ms after the data has loaded. showSplashAction is a
                // UI-thread method, so the timer thread only hands the call on; the one-shot timer
                // is then cancelled.
                final Timer splashTimer = new Timer();
                splashTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        showSplashAction();
                        splashTimer.cancel();
                    }
                }, 500);
                return null;
            }
        });

    }

    //endregion

    //region Animation

    protected void startAnimation() {
        // Any running animation timer is stopped first so two timers never advance the frames
        // together.
        stopAnimation();
        mSyncAnimationFrame = 0;
        mSyncAnimationTimer = new Timer();
        mSyncAnimationTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The frame index is passed by value, so the UI-thread call shows the frame read
                // here. The index then wraps, for example 5 → 0 with six images.
                toggleImage(mSyncAnimationFrame);
                mSyncAnimationFrame = mSyncAnimationFrame == mImageAnimation.size() - 1 ? 0 : mSyncAnimationFrame + 1;
            }
        }, 0, SYNC_ANIMATION_INTERVAL);
    }

    @UiThread
    protected void toggleImage(int index) {
        ImageView imageView = mImageAnimation.get(index);
        imageView.setVisibility(View.VISIBLE);
        for (int i = 0; i < mImageAnimation.size(); i++) {
            if (i != index) {
                mImageAnimation.get(i).setVisibility(View.GONE);
            }
        }
    }

    protected void stopAnimation() {
        // Cancelling the timer stops any further frames from being scheduled; the frame left
        // visible stays on screen.
        if (mSyncAnimationTimer != null) {
            mSyncAnimationTimer.cancel();
            mSyncAnimationTimer = null;
        }
    }

    //endregion

    //region Footer Animation

    protected void toggleFooter(boolean animate, boolean autoHide) {
        // Each mode controls only its own footer. Showing always passes autoHide as true, so a
        // footer shown by a tap hides itself after five seconds.
        View footerView = mIsLive ? mControlLiveView : mControlView;
        if (footerView.getVisibility() == View.VISIBLE) {
            hideFooter(animate);
        } else {
            showFooter(animate, true);

        }
    }

    protected void showFooter(boolean animate, boolean autoHide) {
        if (mIsLive) {
            showFooter(mControlLiveView, mDefaultFooterLivePosition, animate, autoHide);
        } else {
            showFooter(mControlView, mDefaultFooterPosition, animate, autoHide);
        }
    }

    @UiThread
    protected void showFooter(final View footerView, final float position, boolean animate, boolean autoHide) {
        // An animated move takes 500 ms, and a duration of 0 jumps straight to the end.
        long duration = animate ? 500 : 0;
        // Only a hidden footer is moved. It becomes visible when the animation starts, so it never
        // appears at its hidden position.
        if (footerView.getVisibility() == View.GONE) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    footerView.animate().translationY(position).setDuration(duration)
                            .setInterpolator(new AccelerateDecelerateInterpolator())
                            .setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animator) {
                                    footerView.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onAnimationEnd(Animator animator) {
                                }

                                @Override
                                public void onAnimationCancel(Animator animator) {
                                }

                                @Override
                                public void onAnimationRepeat(Animator animator) {
                                }
                            })
                            .start();
                }
            }, 0);
        }

        // A new auto-hide timer replaces any pending one, so each tap restarts the five-second
        // countdown.
        if (autoHide) {
            synchronized (this) {
                if (mFooterAnimationTimer != null) {
                    mFooterAnimationTimer.cancel();
                }
                final Timer footerTimer = new Timer();
                mFooterAnimationTimer = footerTimer;
                footerTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        hideFooter(footerView, position, true);
                        synchronized (Figure2019SyncActivity.this) {
                            // The field is cleared only if it still points to this timer, so a
                            // newer timer set by a later show is kept.
                            if (mFooterAnimationTimer == footerTimer) {
                                mFooterAnimationTimer = null;
                            }
                        }
                        footerTimer.cancel();
                    }
                }, 5000);
            }
        }
    }

    protected void hideFooter(boolean animate) {
        if (mIsLive) {
            hideFooter(mControlLiveView, mDefaultFooterLivePosition, animate);
        } else {
            hideFooter(mControlView, mDefaultFooterPosition, animate);
        }
    }

    @UiThread
    protected void hideFooter(final View footerView, final float position, boolean animate) {
        long duration = animate ? 500 : 0;
        if (footerView.getVisibility() == View.VISIBLE) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Hidden means translated down by its own height from the resting Y; for
                    // example, a Y of 1700 and a height of 200 give 1900. The view is set to GONE
                    // only when the move has finished.
                    footerView.animate().translationY(position + footerView.getHeight()).setDuration(duration)
                            .setInterpolator(new AccelerateDecelerateInterpolator())
                            .setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animator) {
                                }

                                @Override
                                public void onAnimationEnd(Animator animator) {
                                    footerView.setVisibility(View.GONE);
                                }

                                @Override
                                public void onAnimationCancel(Animator animator) {
                                }

                                @Override
                                public void onAnimationRepeat(Animator animator) {
                                }
                            })
                            .start();
                }
            }, 0);
        }
    }

    //endregion

    //region Action per Camera

    @UiThread
    protected void selectCamera(int index) {
        LogUtil.d("IN");
        // Every button is enabled and deselected first; then the chosen button is selected and
        // disabled. The index must be between zero and the button count minus one.
        for (int i = 0; i < mCameraButtons.size(); i++) {
            mCameraButtons.get(i).setSelected(false);
            mCameraButtons.get(i).setEnabled(true);
        }
        mCameraButtons.get(index).setSelected(true);
        mCameraButtons.get(index).setEnabled(false);
        mCameraIndex = index;
    }

    @UiThread
    protected void startPlayback() {
        LogUtil.d("IN");

        if (mPlayer != null) {
            if(mIsLive) {
                mPlayer.startLive(mExoPlayerView, mData.getLiveUrl());
            } else {
                // Builds the VOD stream URL, for example base + "abc" + "_1.m3u8" for camera index
                // 0. The start offset is the time passed since mOriginTime, so the stream follows
                // the broadcast.
                String url = String.format("%s%s_%d.m3u8", mData.getMovieBaseUrl(), mContentId, mCameraIndex + 1);
                long offset = System.currentTimeMillis() - mOriginTime;
                mPlayer.start(mExoPlayerView, url, offset);
            }
        }
    }

    @UiThread
    protected void stopPlayback() {
        LogUtil.d("IN");
        if (mPlayer != null) {
            mPlayer.stop(false);
        }
    }

    //endregion

    //region Figure2019SyncPlayer.FigureSyncPlayerListener

    @Override
    public void playerReady() {
        // Live streams have no synced offset to wait for, so they go straight to PLAYING.
        // On-demand streams wait until playerDidStart reports a start.
        LogUtil.d("IN");
        if (mIsLive) {
            showPlayerAction();
            showFooter(false, true);
        } else {
            showWaitAction();
        }
    }

    @Override
    public void playerFailed() {
        LogUtil.d("IN");
        // Failures matter only while the screen is syncing or waiting; after the user has
        // cancelled or returned to MAIN, a late failure is ignored.
        if (mState == ViewState.WAITING || mState == ViewState.SYNCING || mState == ViewState.RESYNCING) {
            showAlertAction();
        }
    }

    @Override
    public void playerDidStop() {
        LogUtil.d("IN");
        // If playback stops while waiting or playing, the screen goes back to MAIN; in other
        // states the stop is ignored.
        if (mState == ViewState.WAITING || mState == ViewState.PLAYING) {
            showInitialAction();
        }
    }

    @Override
    public void playerDidStart() {
        LogUtil.d("IN");
        // Only an on-demand start that was waiting changes the screen; a live start has already
        // been handled in playerReady.
        if(mState == ViewState.WAITING) {
            showPlayerAction();
            showFooter(false, true);
        }
    }

    //endregion

    //region Sync Routine per AudioSyncManager

    protected void startSync() {
        LogUtil.d("IN");
        // Without a network, sync does not start and syncFailed() is reported at once.
        if(!NetworkManager.checkReachable(this)) {
            syncFailed();
            return;
        }
        // Recording audio needs runtime permission. Without it the request is shown, and
        // onRequestPermissionsResult decides whether audio matching starts.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            _startSync();
        } else {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    TAG_CODE_PERMISSION_RECORD_AUDIO
            );
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case TAG_CODE_PERMISSION_RECORD_AUDIO:
                // On refusal a toast is shown and audio matching doesn't start.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    _startSync();
                } else {
                    Toast toast = Toast.makeText(this, "音声キャッチに失敗しました", Toast.LENGTH_LONG);
                    toast.show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    protected void _startSync() {
        // Live mode uses the catch manager, which reports through didCatch/catchFailed. Other
        // modes use the sync manager with the given config path and key, which reports through
        // didSync/syncFailed.
        if(mIsLive) {
            mCatchManager.startCatch(this);
        } else {
            mSyncManager.startSync(this, "tmc/config/figure_vobile_config.xml", "vobile_figure_config");
        }
    }

    protected void stopSync() {
        LogUtil.d("IN");
        // Both managers are stopped because either one may be active, depending on the live flag.
        if (mSyncManager != null) {
            mSyncManager.stopSync();
        }
        if (mCatchManager != null) {
            mCatchManager.stopCatch();
        }
    }

    @Override
    public void didSync(double offset, String code) {
        // The unit of offset is second; '(long)(offset * 1000)' converts it to milliseconds.
        LogUtil.d("IN");
        mContentId = code;
        mOffset = offset;
        // For example, an offset of 12.5 at a current time of 100000 ms gives an origin of 87500
        // ms. A playback start at 101000 then begins 13500 ms into the stream.
        mOriginTime = System.currentTimeMillis() - (long)(offset * 1000);
        startPlayback();
        postAdId();
    }

    @Override
    public void syncFailed() {
        LogUtil.d("IN");
        // As in playerFailed, the alert appears only while syncing or waiting.
        if(mState == ViewState.WAITING || mState == ViewState.SYNCING || mState == ViewState.RESYNCING) {
            showAlertAction();
        }
    }

    @Override
    public void didCatch() {
        LogUtil.d("IN");
        // A live match gives no offset or code, so playback starts straight from the live URL.
        startPlayback();
        postAdId();
    }

    @Override
    public void catchFailed() {
        LogUtil.d("IN");
        if(mState == ViewState.WAITING || mState == ViewState.SYNCING || mState == ViewState.RESYNCING) {
            showAlertAction();
        }
    }

    //endregion

    //region Ad Action
    protected void postAdId() {
        // AdvertisingIdClient.getAdvertisingIdInfo must not run on the main thread, so it runs on
        // its own thread here. Any exception is caught, so a failure there has no effect on
        // playback.
        new Thread(new Runnable() {
            public void run() {
                try {
                    AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
                    String advertId = idInfo.getId();
                    boolean optoutFlag = idInfo.isLimitAdTrackingEnabled();
                    // The ID is posted only when the user has not turned on limited ad tracking.
                    if (!optoutFlag) {
                        ApiManager.postAdId(advertId);
                    }
                    LogUtil.d("AndroidAdID : " + advertId);
                    LogUtil.d("OptoutFlag : " + String.valueOf(optoutFlag));
                } catch (Exception e) {
                }
            }
        }).start();
    }
    //endregion

    protected void networkErrorAction() {
    }
}
