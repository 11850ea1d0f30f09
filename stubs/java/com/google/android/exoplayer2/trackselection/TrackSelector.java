// Stand-in for ExoPlayer 2 (r2.3 API) TrackSelector: a type the player factory takes.
package com.google.android.exoplayer2.trackselection;

public abstract class TrackSelector {
}
