// Stand-in for ExoPlayer 2 (r2.3 API) BandwidthMeter: a type the track selection factory takes.
package com.google.android.exoplayer2.upstream;

public interface BandwidthMeter {
}
