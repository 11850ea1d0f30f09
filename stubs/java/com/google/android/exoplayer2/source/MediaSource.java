// Stand-in for ExoPlayer 2 (r2.3 API) MediaSource: what the player is prepared with.
package com.google.android.exoplayer2.source;

import java.io.IOException;

public interface MediaSource {

    /** Stand-in only: reads the media's length in ms (C.TIME_UNSET when not known), blocking. */
    long load() throws IOException;
}
