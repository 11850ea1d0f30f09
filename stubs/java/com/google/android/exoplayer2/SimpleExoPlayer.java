// Stand-in for ExoPlayer 2 (r2.3 API) SimpleExoPlayer. It decodes and renders nothing: it keeps its
// own clock, so the code that drives it runs. After prepare it reports BUFFERING, then READY, to its
// listeners on the main looper; while READY and playWhenReady its position advances with
// System.currentTimeMillis(), the clock the code that drives it measures with; seekTo moves it.
// The media length is not known (C.TIME_UNSET).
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

    SimpleExoPlayer() {
    }

    public void addListener(EventListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(EventListener listener) {
        mListeners.remove(listener);
    }

    public void prepare(MediaSource mediaSource) {
        mHandler.removeCallbacksAndMessages(null);
        seekTo(0);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                setState(STATE_BUFFERING);
            }
        });
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                setState(STATE_READY);
            }
        });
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
        return C.TIME_UNSET;
    }

    public int getPlaybackState() {
        return mState;
    }

    public void stop() {
        mHandler.removeCallbacksAndMessages(null);
        setState(STATE_IDLE);
    }

    public void release() {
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

    private void setState(int state) {
        mark();
        mState = state;
        for (EventListener listener : mListeners) {
            listener.onPlayerStateChanged(mPlayWhenReady, state);
        }
    }

    /** Takes the current position as the new base before the play state changes. */
    private void mark() {
        seekTo(getCurrentPosition());
    }
}
