// Stand-in for ExoPlayer 2 (r2.3 API) DefaultDataSourceFactory: the stand-in player reads nothing.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultDataSourceFactory implements DataSource.Factory {

    public DefaultDataSourceFactory(Context context, String userAgent) {
    }
}
