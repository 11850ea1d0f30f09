// Stand-in for ExoPlayer 2 (r2.3 API) TrackGroupArray: only named in the listener signature.
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
}
