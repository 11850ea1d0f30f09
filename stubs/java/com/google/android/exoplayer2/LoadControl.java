// Stand-in for ExoPlayer 2 (r2.3 API) LoadControl: a type the player factory takes.
package com.google.android.exoplayer2;

public interface LoadControl {
}
