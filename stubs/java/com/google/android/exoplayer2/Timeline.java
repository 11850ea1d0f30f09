// Stand-in for ExoPlayer 2 (r2.3 API) Timeline: only named in the listener signature.
package com.google.android.exoplayer2;

public abstract class Timeline {
}
