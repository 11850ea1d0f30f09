/*
 * Plays a muted HLS stream in ExoPlayer and, outside live mode, keeps its position matched to a
 * wall-clock timeline. A start overload records a media offset and the wall-clock time it applies
 * to, rebuilds the player and prepares the source. The first READY state calls playerReady, which
 * adds the elapsed time to the offset, schedules the stop, start and update timers, and seeks
 * ahead by kAdvance. update then runs every kSyncAdjustmentInterval ms and pauses, seeks or
 * resumes until the player position meets the goal time. In live mode playback simply starts once
 * the player is ready.
 */
package jp.co.syrodex.secondscreen.feature.event.figure2019;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import java.util.Timer;
import java.util.TimerTask;

import jp.co.syrodex.secondscreen.util.LogUtil;

public class Figure2019SyncPlayer implements ExoPlayer.EventListener {
    private Activity mActivity;
    private FigureSyncPlayerListener mListener;
    /**
     * In update, a player lagging the goal time by more than this many ms is seeked forward.
     */
    static final int kSyncDelayAdjustmentTolerance = 1000;
    /**
     * In update, a player ahead of the goal time by more than this many ms gets a short timed
     * pause.
     */
    static final int kSyncCatchUpAdjustmentTolerance = 30;
    /**
     * Period in ms of the update timer.
     */
    static final int kSyncAdjustmentInterval = 30;
    /**
     * Used twice in update: a lead larger than this many ms pauses playback outright, and a
     * catch-up seek lands this far past the goal.
     */
    static final int kPauseBefore = 2000;
    /**
     * Subtracted from the millisecond offset given to the long-based start overload.
     */
    static final int kDelay = 500;
    /**
     * playerReady seeks this many ms past the offset and fires playerDidStart after the same
     * delay, so the listener hears about the start when the wall clock reaches the seeked
     * position.
     */
    static final int kAdvance = 7000;

    private SimpleExoPlayer mPlayer;
    private Timer stopTimer;
    private Timer startTimer;
    private Timer updateTimer;
    /**
     * Wall-clock ms until which update keeps playback paused; 0 means no pause. An expired value
     * is left in place and has no effect.
     */
    private double pauseUntil;

    /**
     * Wall-clock ms at which syncOffset was valid; reset sets it to 0, which makes update do
     * nothing.
     */
    private long syncTime;
    /**
     * Media position in ms that matches syncTime.
     */
    private long syncOffset;
    private long mDuration;

    /**
     * Ensures playerReady runs only on the first READY state after each prepare.
     */
    private boolean mIsPlayerReady;
    private boolean mIsLive;

    public Figure2019SyncPlayer(Activity activity, FigureSyncPlayerListener listener) {
        mActivity = activity;
        mListener = listener;
    }

    /**
     * Offset is in seconds, e.g. 12.5 becomes 12500 ms. Any previous player has its timers
     * cancelled and is released first, so old timers cannot act on the new player. Calling
     * removeListener before addListener keeps this object registered only once.
     */
    public void start(SimpleExoPlayerView playerView, String url, double offset) {
        LogUtil.d("IN");
        LogUtil.d("url = " + url);
        syncOffset = (long) (offset * 1000);
        syncTime = System.currentTimeMillis();
        mIsLive = false;

        if(mPlayer != null){
            cancelTimers();
            mPlayer.release();
            mPlayer = null;
            playerView.setPlayer(null);
        }

        Handler mainHandler = new Handler();
        BandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        TrackSelection.Factory videoTrackSelectionFactory =
                new AdaptiveTrackSelection.Factory(bandwidthMeter);
        TrackSelector trackSelector =
                new DefaultTrackSelector(videoTrackSelectionFactory);
        LoadControl loadControl = new DefaultLoadControl();

        mPlayer = ExoPlayerFactory.newSimpleInstance(mActivity, trackSelector, loadControl);
        mPlayer.setVolume(0);
        playerView.setPlayer(mPlayer);
        mIsPlayerReady = false;

        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(mActivity, "SecondScreen Android");
        HlsMediaSource mediaSource = new HlsMediaSource(Uri.parse(url), dataSourceFactory, mainHandler, null);
        mPlayer.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);

        mPlayer.removeListener(this);
        mPlayer.addListener(this);
        mPlayer.prepare(mediaSource);
    }

    /**
     * Offset is in ms minus kDelay, e.g. 10000 becomes 9500. The rest matches the seconds-based
     * overload.
     */
    public void start(SimpleExoPlayerView playerView, String url, long timeMillis) {
        LogUtil.d("IN");
        LogUtil.d("url = " + url);
        syncOffset = timeMillis - Figure2019SyncPlayer.kDelay;
        syncTime = System.currentTimeMillis();
        mIsLive = false;

        if(mPlayer != null){
            cancelTimers();
            mPlayer.release();
            mPlayer = null;
            playerView.setPlayer(null);
        }

        Handler mainHandler = new Handler();
        BandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        TrackSelection.Factory videoTrackSelectionFactory =
                new AdaptiveTrackSelection.Factory(bandwidthMeter);
        TrackSelector trackSelector =
                new DefaultTrackSelector(videoTrackSelectionFactory);
        LoadControl loadControl = new DefaultLoadControl();

        mPlayer = ExoPlayerFactory.newSimpleInstance(mActivity, trackSelector, loadControl);
        mPlayer.setVolume(0);
        playerView.setPlayer(mPlayer);
        mIsPlayerReady = false;

        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(mActivity, "SecondScreen Android");
        HlsMediaSource mediaSource = new HlsMediaSource(Uri.parse(url), dataSourceFactory, mainHandler, null);
        mPlayer.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);

        mPlayer.removeListener(this);
        mPlayer.addListener(this);
        mPlayer.prepare(mediaSource);
    }

    /**
     * Leaves syncOffset and syncTime untouched; with mIsLive set, playerReady just starts
     * playback.
     */
    public void startLive(SimpleExoPlayerView playerView, String url) {
        LogUtil.d("IN");
        LogUtil.d("url = " + url);
        mIsLive = true;

        if(mPlayer != null){
            cancelTimers();
            mPlayer.release();
            mPlayer = null;
            playerView.setPlayer(null);
        }

        Handler mainHandler = new Handler();
        BandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        TrackSelection.Factory videoTrackSelectionFactory =
                new AdaptiveTrackSelection.Factory(bandwidthMeter);
        TrackSelector trackSelector =
                new DefaultTrackSelector(videoTrackSelectionFactory);
        LoadControl loadControl = new DefaultLoadControl();

        mPlayer = ExoPlayerFactory.newSimpleInstance(mActivity, trackSelector, loadControl);
        mPlayer.setVolume(0);
        playerView.setPlayer(mPlayer);
        mIsPlayerReady = false;

        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(mActivity, "SecondScreen Android");
        HlsMediaSource mediaSource = new HlsMediaSource(Uri.parse(url), dataSourceFactory, mainHandler, null);
        mPlayer.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);

        mPlayer.removeListener(this);
        mPlayer.addListener(this);
        mPlayer.prepare(mediaSource);
    }

    /**
     * Dereferences mPlayer, so a player must exist. It only acts in READY, and the change is
     * posted to the UI thread.
     */
    public void pause() {
        LogUtil.d("IN");
        if (mPlayer.getPlaybackState() == ExoPlayer.STATE_READY) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mPlayer.setPlayWhenReady(false);
                }
            });
        }
    }

    /**
     * The listener is removed before reset, stop and release, so state changes during shutdown
     * cause no callbacks. When result is true, the listener still gets playerDidStop through
     * playerEnded.
     */
    public void stop(boolean result) {
        LogUtil.d("IN");
        if(mPlayer != null){
            mPlayer.removeListener(this);
            reset();
            mPlayer.stop();
            mPlayer.release();
        }

        if (result) {
            playerEnded();
        }
    }

    /**
     * Clearing syncTime also makes update ticks already queued on the UI thread return at once.
     */
    private void reset() {
        LogUtil.d("IN");
        pause();
        mPlayer.seekTo(0);

        cancelTimers();
        mIsPlayerReady = false;
        syncTime = 0;
        pauseUntil = 0;
        syncOffset = 0;
    }

    private void cancelTimers() {
        if (stopTimer != null) {
            stopTimer.cancel();
            stopTimer = null;
        }
        if (startTimer != null) {
            startTimer.cancel();
            startTimer = null;
        }
        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer = null;
        }
    }

    /**
     * Runs off the first READY state. playerReady is posted to the listener in both modes.
     */
    public void playerReady() {
        LogUtil.d("IN");
        cancelTimers();

        if (mIsLive) {
            mPlayer.setPlayWhenReady(true);
        } else {
            long now = System.currentTimeMillis();
            // Moves the offset forward by the time spent preparing, e.g. offset 60000 with 2000 ms
            // elapsed gives 62000.
            syncOffset += now - syncTime;
            syncTime = now;

            LogUtil.d("syncOffset = " + syncOffset);
            LogUtil.d("syncTime   = " + syncTime);
            LogUtil.d("now        = " + now);
            LogUtil.d("duration   = " + mPlayer.getDuration());

            // Example: duration 300000 and offset 62000 leave 238000 ms, which becomes the stop
            // timer's delay.
            long remains = mPlayer.getDuration() - syncOffset;
            LogUtil.d("remains    = " + remains);

            // With less than kAdvance plus 500 ms (7500) remaining, the seek ahead would overrun
            // the end, so the player stops at once and no timers are scheduled.
            if (remains < Figure2019SyncPlayer.kAdvance + 500) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stop(true);
                    }
                });
                return;
            }

            // The stop timer is only scheduled when the player reports a positive duration.
            if(0 < mPlayer.getDuration()) {
                stopTimer = new Timer();
                stopTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                stop(true);
                            }
                        });
                    }
                }, remains);
            }

            // Starts immediately and repeats every kSyncAdjustmentInterval ms.
            updateTimer = new Timer();
            updateTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    update();
                }
            }, 0, Figure2019SyncPlayer.kSyncAdjustmentInterval);

            startTimer = new Timer();
            startTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mListener != null) {
                                mListener.playerDidStart();
                            }
                        }
                    });
                }
            }, Figure2019SyncPlayer.kAdvance);

            // After this seek the player is kAdvance ms ahead of the goal. update keeps it paused
            // while the lead exceeds kPauseBefore (about the first 5000 ms), then uses short timed
            // pauses until the goal catches up.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mPlayer.seekTo((int)(syncOffset + Figure2019SyncPlayer.kAdvance));
                }
            });
        }

        if (mListener != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mListener.playerReady();
                }
            });
        }
    }

    public void playerFailed() {
        LogUtil.d("IN");
        if (mListener != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mListener.playerFailed();
                }
            });
        }
    }

    public void playerEnded() {
        LogUtil.d("IN");
        if (mListener != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mListener.playerDidStop();
                }
            });
        }
    }


    /**
     * Called from the timer thread. The player work is posted to the UI thread, and syncTime is
     * checked again there in case reset ran in between.
     */
    public void update() {
        if (syncTime > 0) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (syncTime <= 0) {
                        return; // reset() ran after this tick was queued
                    }
                    long currentTime = mPlayer.getCurrentPosition();
                    // The goal is the offset plus the wall-clock time elapsed since syncTime.
                    long goalTime = syncOffset + (System.currentTimeMillis() - syncTime);

                    // More than kPauseBefore ahead: stay paused and wait for the goal to advance.
                    if (currentTime > goalTime + kPauseBefore) {
                        mPlayer.setPlayWhenReady(false);
                        return;
                    }

                    // Example: current 50000 and goal 51500 is a 1500 ms lag, so it seeks to
                    // 53500, and the branches for a lead then hold playback until the goal catches
                    // up.
                    if (currentTime + kSyncDelayAdjustmentTolerance < goalTime) {
                        LogUtil.d("CATCH UP!!!");
                        mPlayer.seekTo(goalTime + kPauseBefore);
                    }

                    // While the current time has not passed pauseUntil, playback stays paused and
                    // nothing else runs this tick.
                    if (pauseUntil > 0) {
                        if (System.currentTimeMillis() - pauseUntil <= 0) {
                            mPlayer.setPlayWhenReady(false);
                            return;
                        }
                    }
                    // Pauses for half the lead, e.g. 400 ms ahead sets pauseUntil to now plus 200.
                    // There is no return here, so the pause takes effect on the next tick.
                    if (currentTime > goalTime + kSyncCatchUpAdjustmentTolerance) {
                        pauseUntil = System.currentTimeMillis() + (currentTime - goalTime) / 2;
                    }

                    // Resumes only when the player is READY and not already set to play.
                    if (mPlayer.getPlaybackState() == ExoPlayer.STATE_READY) {
                        if (!mPlayer.getPlayWhenReady()) {
                            mPlayer.setPlayWhenReady(true);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {
        LogUtil.d("timeline = " + timeline + ", manifest = " + manifest);
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        LogUtil.d("trackGroups = " + trackGroups + ", trackSelections = " + trackSelections);
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        LogUtil.d("isLoading = " + isLoading);
    }

    /**
     * ENDED cancels the timers and notifies the listener; READY calls playerReady only the first
     * time per prepare.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        LogUtil.d("playWhenReady = " + playWhenReady + ", playbackState = " + playbackState);
        switch (playbackState) {
            case ExoPlayer.STATE_BUFFERING:
            case ExoPlayer.STATE_IDLE:
                break;
            case ExoPlayer.STATE_ENDED:
                cancelTimers();
                playerEnded();
                break;
            case ExoPlayer.STATE_READY:
                if (!mIsPlayerReady) {
                    mIsPlayerReady = true;
                    playerReady();
                }
                break;
        }
    }

    /**
     * Errors are logged and forwarded to the listener through playerFailed.
     */
    @Override
    public void onPlayerError(ExoPlaybackException exception) {
        LogUtil.e(exception);
        playerFailed();
    }

    @Override
    public void onPositionDiscontinuity() {
        LogUtil.d("IN");
    }

    /**
     * Every callback is posted to the UI thread. playerDidStart fires only outside live mode,
     * kAdvance ms after readiness. playerDidStop comes from stop(true) or from the ENDED state.
     */
    public interface FigureSyncPlayerListener {
        public void playerReady();

        public void playerFailed();

        public void playerDidStart();

        public void playerDidStop();
    }
}
