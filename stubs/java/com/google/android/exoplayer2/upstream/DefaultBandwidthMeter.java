// Stand-in for ExoPlayer 2 (r2.3 API) DefaultBandwidthMeter: the stand-in player measures nothing.
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter implements BandwidthMeter {
}
