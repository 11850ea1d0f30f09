/*
 * Plays an HLS stream muted in an ExoPlayer view and keeps its position locked to a wall-clock
 * timeline that began sec seconds before start was called. start builds and prepares the player.
 * The first READY state runs playerReady, which adds the preparation time to the offset, seeks
 * ahead, and schedules an end-of-content stop and a repeating update timer. Each update tick
 * compares the player position with the expected position (syncOffset plus time since syncTime)
 * and pauses, seeks or resumes. stop tears everything down through reset, while syncTime above
 * zero marks an active session and all listener callbacks are posted to the Activity's UI thread.
 */
package jp.co.syrodex.secondscreen.ui.activity.events.figure;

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
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import java.util.Timer;
import java.util.TimerTask;

import jp.co.syrodex.secondscreen.util.LogUtil;

/**
 * Figure Player
 */
public class FigureSyncPlayer implements ExoPlayer.EventListener {

    /**
     * Figure Player Listener
     */
    public interface FigureSyncPlayerListener {

        /**
         * player ready
         */
        void playerReady();

        /**
         * player failed
         */
        void playerFailed();

        /**
         * player did stop
         */
        void playerDidStop();
    }

    /**
     * The constant kSyncAdjustmentInterval.
     */
    static final int kSyncAdjustmentInterval = 30;
    /**
     * The constant kSyncDelayAdjustmentTolerance.
     */
    static final int kSyncDelayAdjustmentTolerance = 1000;
    /**
     * The constant kSyncCatchUpAdjustmentTolerance.
     */
    static final int kSyncCatchUpAdjustmentTolerance = 30;
    /**
     * The constant kAdvance.
     */
    static final int kAdvance = 7 * 1000;
    /**
     * The constant kPauseBefore.
     */
    static final int kPauseBefore = 2 * 1000;
    /** Event listener. */
    private FigureSyncPlayerListener mListener;

    /** The Activity. */
    private Activity mActivity;
    /** The Simple exo player. */
    private SimpleExoPlayer mPlayer;
    /** The Stop timer. */
    private Timer stopTimer;
    /** The Update timer. */
    private Timer updateTimer;
    /** The Sync time. */
    private long syncTime;
    /** The Sync offset. */
    private long syncOffset;
    /** The Pause until. */
    private double pauseUntil;
    /** Figure player ready flag. */
    private boolean mIsPlayerReady;
    /** Video duration. */
    private long mDuration;


    /**
     * Instantiates a new Figure sync player.
     *
     * @param activity the activity
     * @param listener the listener
     */
    public FigureSyncPlayer(Activity activity, FigureSyncPlayerListener listener) {
        mActivity = activity;
        mListener = listener;
    }


    /**
     * start.
     *
     * @param playerView the player view
     * @param url        the url
     * @param sec        the sec
     */
    public void start(SimpleExoPlayerView playerView, String url, double sec) {
        LogUtil.d("IN");
        LogUtil.d("url = " + url);

        // The cast binds to sec before the multiply, so fractions are dropped: sec 12.7 gives
        // 12000 ms.
        syncOffset = (long) sec * 1000L;
        // This records when syncOffset was valid; playerReady later adds the time spent preparing.
        syncTime = System.currentTimeMillis();

        // Timers left from an earlier session must not act on the new player.
        cancelTimers();

        // The previous player is released and the view detached before a new instance is bound.
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
            playerView.setPlayer(null);
        }

        // Create a player instance.
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        // The adaptive factory uses the bandwidth meter so the track selector can switch HLS
        // variants by measured throughput.
        TrackSelection.Factory adaptiveTrackSelectionFactory =
                new AdaptiveTrackSelection.Factory(bandwidthMeter);
        TrackSelector trackSelector = new DefaultTrackSelector(adaptiveTrackSelectionFactory);
        LoadControl loadControl = new DefaultLoadControl();
        mPlayer = ExoPlayerFactory.newSimpleInstance(mActivity, trackSelector, loadControl);
        // Set initial volume mute.
        mPlayer.setVolume(0);
        // Bind the player to the view.
        playerView.setPlayer(mPlayer);
        // Cleared so the next STATE_READY runs the one-time sync in playerReady.
        mIsPlayerReady = false;

        Handler mainHandler = new Handler();
        DefaultDataSourceFactory mediaDataSourceFactory =
                new DefaultDataSourceFactory(mActivity, "SecondScreen Android");
        MediaSource mediaSource = new HlsMediaSource(Uri.parse(url), mediaDataSourceFactory, mainHandler, null);

        mPlayer.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
        // Remove listener if the listener is already set.
        mPlayer.removeListener(this);
        // Register the listener to the ExoPlayer.
        mPlayer.addListener(this);
        // Start a content.
        mPlayer.prepare(mediaSource);
    }


    /**
     * Video pause.
     */
    public void pause() {
        LogUtil.d("IN");

        // Only a READY player is paused, and in any other state the call does nothing. The
        // setPlayWhenReady call itself is posted to the UI thread.
        if (mPlayer.getPlaybackState() == ExoPlayer.STATE_READY) {
            // Pause the player with video started only.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mPlayer.setPlayWhenReady(false);
                }
            });
        }

    }

    /**
     * Stop.
     *
     * @param didPlay the did play
     */
    public void stop(boolean didPlay) {
        LogUtil.d("IN");

        // The listener is removed first, so the state changes caused by the teardown reach no
        // callbacks here.
        if (mPlayer != null) {
            mPlayer.removeListener(this);
            reset();    // seekTo(0) -> stop()
            mPlayer.stop();
            mPlayer.release();
        }

        // didPlay only decides whether the listener hears playerDidStop; the teardown above
        // happens either way.
        if (didPlay) playerEnded();
    }

    /**
     * Reset.
     */
    private void reset() {
        LogUtil.d("IN");

        // This requires a non-null mPlayer, which holds because it is only called from stop after
        // the null check.
        this.pause();
        mPlayer.seekTo(0);

        cancelTimers();

        mIsPlayerReady = false;
        // Zeroing syncTime ends update ticks, both at the timer check and inside ticks already
        // queued to the UI thread.
        syncTime = 0;
        pauseUntil = 0;
        syncOffset = 0;
    }


    /**
     * A cancelled java.util.Timer cannot be rescheduled, so both are dropped and playerReady
     * creates fresh ones.
     */
    private void cancelTimers() {
        if (stopTimer != null) {
            stopTimer.cancel();
            stopTimer = null;
        }
        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer = null;
        }
    }

    /**
     * Player ready.
     */
    public void playerReady() {
        LogUtil.d("IN");

        // Any timers still left from an earlier session are cancelled here.
        cancelTimers();

        // Example: if start ran with sec 60 at time T and READY arrives at T+1500, syncOffset
        // becomes 61500 and syncTime T+1500.
        long now = System.currentTimeMillis();
        syncOffset += now - syncTime;
        syncTime = now;

        LogUtil.d("syncOffset = " + syncOffset);
        LogUtil.d("syncTime   = " + syncTime);
        LogUtil.d("now        = " + now);
        LogUtil.d("duration   = " + mPlayer.getDuration());

        // remains is the content left after the expected position, e.g. a duration of 600000 with
        // an offset of 61500 gives 538500 ms.
        long remains = mPlayer.getDuration() - syncOffset;
        LogUtil.d("remains    = " + remains);
        // When less than 7.5 s would be left, the session ends at once through stop(true) and no
        // timers are started.
        if (remains < 7500L) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stop(true);
                }
            });
            return;
        }

        if (0 < mPlayer.getDuration()) {
            // Fires once when the expected position reaches the end of the content. Timer runs on
            // its own thread, hence the UI-thread post.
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

        // Starts at once and repeats every kSyncAdjustmentInterval ms on the timer thread; update
        // moves its player work to the UI thread.
        updateTimer = new Timer();
        updateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                update();
            }
        }, 0, kSyncAdjustmentInterval);

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The seek lands kAdvance past the expected position. Update ticks then pause the
                // player while it is more than kPauseBefore ahead, so playback waits for the clock
                // to catch up.
                mPlayer.seekTo((int) (syncOffset + kAdvance));
            }
        });

        if (mListener != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mListener.playerReady();
                }
            });
        }
    }

    /**
     * Player failed.
     */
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

    /**
     * Player ended.
     */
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
     * Update.
     */
    public void update() {

        // A syncTime of zero means reset ran or no session is active, so the tick does nothing.
        if (syncTime > 0) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (syncTime <= 0) {
                        return; // reset() ran after this tick was queued
                    }
                    long current = mPlayer.getCurrentPosition();
                    // Here now is the expected media position in ms, not wall time: with syncTime
                    // T, offset 61500 and the clock at T+500, it is 62000.
                    long now = System.currentTimeMillis() - syncTime + syncOffset;

                    // More than 2 s ahead, the player is paused and the tick ends, e.g. current
                    // 64500 against now 62000.
                    if ((current) > now + kPauseBefore) {
                        mPlayer.setPlayWhenReady(false);
                        return;
                    }
                    // More than 1 s behind, it jumps to 2 s past the expected position, e.g.
                    // current 60000 against 62000 seeks to 64000. Later ticks then wait out that
                    // lead.
                    if ((current + kSyncDelayAdjustmentTolerance) < now) {
                        LogUtil.d("CATCH UP!!!");
                        mPlayer.seekTo(now + kPauseBefore);
                    }
                    // Until the wall clock passes pauseUntil, the player stays paused and the rest
                    // of the tick is skipped.
                    if (pauseUntil > 0) {
                        if ((System.currentTimeMillis() - pauseUntil) <= 0) {
                            mPlayer.setPlayWhenReady(false);
                            return;
                        }
                    }
                    // More than 30 ms ahead, a new deadline is set half the lead away, e.g. a lead
                    // of 400 ms pauses for 200 ms, so the lead shrinks in steps.
                    if (current > (now + kSyncCatchUpAdjustmentTolerance)) {
                        pauseUntil = System.currentTimeMillis() + (current - now) / 2;
                    }
                    // Resumes only a prepared player that is paused, so a buffering player is left
                    // alone.
                    if ((mPlayer.getPlaybackState() == ExoPlayer.STATE_READY) && !mPlayer.getPlayWhenReady()) {
                        mPlayer.setPlayWhenReady(true);
                    }
                }
            });
        }
    }


    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        LogUtil.d("playWhenReady = " + playWhenReady + ", playbackState = " + playbackState);
        switch (playbackState) {
            case ExoPlayer.STATE_READY:
                // The flag makes the sync run once per start, so READY again after later buffering
                // does not seek again.
                if (!mIsPlayerReady) {
                    mIsPlayerReady = true;
                    playerReady();
                }
                break;
            case ExoPlayer.STATE_ENDED:
                // The end of the content tears the player down and reports playerDidStop.
                stop(true);
                break;
            case ExoPlayer.STATE_IDLE:
                break;
            case ExoPlayer.STATE_BUFFERING:
                break;
            default:
                break;
        }
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        LogUtil.d("isLoading = " + isLoading);
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        LogUtil.e(error);
        // The error is only logged and reported. The player is not stopped or released here.
        playerFailed();
    }

    @Override
    public void onPositionDiscontinuity() {
        LogUtil.d("IN");
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        LogUtil.d("trackGroups = " + trackGroups + ", trackSelections = " + trackSelections);
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {
        LogUtil.d("timeline = " + timeline + ", manifest = " + manifest);
    }

}
