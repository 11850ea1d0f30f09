// Stand-in for ExoPlayer 2 (r2.3 API) ExoPlaybackException: only named in the listener signature.
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {
}
