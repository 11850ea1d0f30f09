// Stand-in for ExoPlayer 2 (r2.3 API) HlsMediaSource: holds the stream address; the stand-in player
// reads the playlist from it for the stream's length (no segment is loaded).
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public final class HlsMediaSource implements MediaSource {

    private final Uri mUri;

    public HlsMediaSource(Uri manifestUri, DataSource.Factory dataSourceFactory, Handler eventHandler,
            AdaptiveMediaSourceEventListener eventListener) {
        mUri = manifestUri;
    }

    /**
     * Reads the media playlist (blocking): the sum of its #EXTINF segment lengths in ms, or
     * C.TIME_UNSET for a live playlist (no #EXT-X-ENDLIST). Throws when it is not a playlist.
     */
    @Override
    public long load() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(mUri.toString()).openConnection();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            if (!"#EXTM3U".equals(in.readLine())) {
                throw new IOException("not a playlist: " + mUri);
            }
            double seconds = 0;
            boolean ended = false;
            for (String line; (line = in.readLine()) != null; ) {
                if (line.startsWith("#EXTINF:")) {
                    seconds += Double.parseDouble(line.substring(8).split(",")[0]);
                }
                ended |= line.startsWith("#EXT-X-ENDLIST");
            }
            return ended ? (long) (seconds * 1000) : C.TIME_UNSET;
        } finally {
            connection.disconnect();
        }
    }

    @Override
    public String toString() {
        return "HlsMediaSource(" + mUri + ")";
    }
}
