// Stand-in for ExoPlayer 2 (r2.3 API) AdaptiveMediaSourceEventListener: the app passes null for it.
package com.google.android.exoplayer2.source;

public interface AdaptiveMediaSourceEventListener {
}
