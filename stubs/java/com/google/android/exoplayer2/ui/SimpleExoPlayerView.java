// Stand-in for ExoPlayer 2 (r2.3 API) ui.SimpleExoPlayerView: a plain view (inflatable from XML)
// that holds the player; it draws no video, only a black area naming the stream the player holds.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

/**
 * A black frame with a centred white label that shows the held player's toString, refreshed on
 * state changes and seeks; unlike ExoPlayer's view, it renders no video and shows no controls.
 */
public final class SimpleExoPlayerView extends FrameLayout implements ExoPlayer.EventListener {

    private SimpleExoPlayer mPlayer;
    private final TextView mLabel;

    public SimpleExoPlayerView(Context context) {
        this(context, null);
    }

    public SimpleExoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        mLabel = new TextView(context);
        mLabel.setTextColor(Color.WHITE);
        mLabel.setGravity(Gravity.CENTER);
        addView(mLabel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setPlayer(SimpleExoPlayer player) {
        if (mPlayer != null) {
            mPlayer.removeListener(this);
        }
        mPlayer = player;
        if (player != null) {
            player.addListener(this);
        }
        mLabel.setText(player == null ? null : player.toString());
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        mLabel.setText(mPlayer == null ? null : mPlayer.toString());
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
    }

    @Override
    public void onPositionDiscontinuity() {
        mLabel.setText(mPlayer == null ? null : mPlayer.toString());
    }
}
