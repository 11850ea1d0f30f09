// Stand-in for ExoPlayer 2 (r2.3 API) TrackSelectionArray: only named in the listener signature.
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
}
