// Stand-in for ExoPlayer 2 (r2.3 API) SimpleExoPlayer. It decodes and renders nothing: it keeps its
// own clock, so the code that drives it runs. After prepare it reports BUFFERING, reads the source's
// length (an HLS playlist) off the main thread, then reports READY (or an error when the source can't
// be read) to its listeners on the main looper; while READY and playWhenReady its position advances
// with System.currentTimeMillis(), the clock the code that drives it measures with; seekTo moves it
// (and tells the listeners of the discontinuity).
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.MediaSource;

import java.util.concurrent.CopyOnWriteArraySet;

public class SimpleExoPlayer implements ExoPlayer {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArraySet<EventListener> mListeners = new CopyOnWriteArraySet<>();
    private int mState = STATE_IDLE;
    private boolean mPlayWhenReady;
    /** Position in ms at the clock time mClockMs. */
    private long mPositionMs;
    private long mClockMs;
    private long mDurationMs = C.TIME_UNSET;
    private MediaSource mSource;
    /** Counts prepare/stop/release, so that a load finishing after them is dropped. */
    private int mGeneration;

    SimpleExoPlayer() {
    }

    public void addListener(EventListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(EventListener listener) {
        mListeners.remove(listener);
    }

    public void prepare(final MediaSource mediaSource) {
        mHandler.removeCallbacksAndMessages(null);
        setPosition(0);
        mSource = mediaSource;
        mDurationMs = C.TIME_UNSET;
        final int generation = ++mGeneration;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                setState(STATE_BUFFERING);
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                long duration;
                try {
                    duration = mediaSource.load();
                } catch (Exception e) {
                    duration = Long.MIN_VALUE;
                }
                final long loaded = duration;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (generation != mGeneration) {
                            return;
                        }
                        if (loaded == Long.MIN_VALUE) {
                            setState(STATE_IDLE);
                            for (EventListener listener : mListeners) {
                                listener.onPlayerError(new ExoPlaybackException());
                            }
                            return;
                        }
                        mDurationMs = loaded;
                        setState(STATE_READY);
                    }
                });
            }
        }).start();
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (mPlayWhenReady == playWhenReady) {
            return;
        }
        mark();
        mPlayWhenReady = playWhenReady;
        for (EventListener listener : mListeners) {
            listener.onPlayerStateChanged(mPlayWhenReady, mState);
        }
    }

    public boolean getPlayWhenReady() {
        return mPlayWhenReady;
    }

    public void seekTo(long positionMs) {
        setPosition(positionMs);
        for (EventListener listener : mListeners) {
            listener.onPositionDiscontinuity();
        }
    }

    private void setPosition(long positionMs) {
        mPositionMs = Math.max(0, positionMs);
        mClockMs = System.currentTimeMillis();
    }

    public long getCurrentPosition() {
        if (mState == STATE_READY && mPlayWhenReady) {
            return mPositionMs + System.currentTimeMillis() - mClockMs;
        }
        return mPositionMs;
    }

    public long getDuration() {
        return mDurationMs;
    }

    public int getPlaybackState() {
        return mState;
    }

    public void stop() {
        mGeneration++;
        mHandler.removeCallbacksAndMessages(null);
        setState(STATE_IDLE);
    }

    public void release() {
        mGeneration++;
        mHandler.removeCallbacksAndMessages(null);
        mListeners.clear();
        mark();
        mState = STATE_IDLE;
    }

    public void setVolume(float volume) {
        // Nothing is played out.
    }

    public void setVideoScalingMode(int videoScalingMode) {
        // Nothing is drawn.
    }

    @Override
    public String toString() {
        return (mSource == null ? "no stream" : mSource) + " at " + getCurrentPosition() / 1000 + " s"
                + (mState == STATE_READY && mPlayWhenReady ? ", playing" : "");
    }

    private void setState(int state) {
        mark();
        mState = state;
        for (EventListener listener : mListeners) {
            listener.onPlayerStateChanged(mPlayWhenReady, state);
        }
    }

    /** Takes the current position as the new base before the play state changes. */
    private void mark() {
        setPosition(getCurrentPosition());
    }
}
