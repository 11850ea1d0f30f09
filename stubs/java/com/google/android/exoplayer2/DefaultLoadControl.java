// Stand-in for ExoPlayer 2 (r2.3 API) DefaultLoadControl: the stand-in player buffers nothing.
package com.google.android.exoplayer2;

public final class DefaultLoadControl implements LoadControl {
}
