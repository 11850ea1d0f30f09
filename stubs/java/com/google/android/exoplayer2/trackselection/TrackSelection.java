// Stand-in for ExoPlayer 2 (r2.3 API) TrackSelection and its Factory: types the app wires together.
package com.google.android.exoplayer2.trackselection;

public interface TrackSelection {

    interface Factory {
    }
}
