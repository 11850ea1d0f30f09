// Stand-in for ExoPlayer 2 (r2.3 API) DataSource and its Factory: types the media source takes.
package com.google.android.exoplayer2.upstream;

public interface DataSource {

    interface Factory {
    }
}
