// Stand-in for ExoPlayer 2 (r2.3 API) MediaSource: what the player is prepared with.
package com.google.android.exoplayer2.source;

public interface MediaSource {
}
