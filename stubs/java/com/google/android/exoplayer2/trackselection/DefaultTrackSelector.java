// Stand-in for ExoPlayer 2 (r2.3 API) DefaultTrackSelector: the stand-in player has no tracks.
package com.google.android.exoplayer2.trackselection;

public final class DefaultTrackSelector extends TrackSelector {

    public DefaultTrackSelector(TrackSelection.Factory adaptiveTrackSelectionFactory) {
    }
}
