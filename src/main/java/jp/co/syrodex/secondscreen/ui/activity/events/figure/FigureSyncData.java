/*
 * Reads a response map once in the constructor into an availability flag, a movie base URL and two
 * image paths, which the getters then expose unchanged.
 */
package jp.co.syrodex.secondscreen.ui.activity.events.figure;

import java.util.HashMap;
import java.util.Map;

public class FigureSyncData {

    private boolean mIsAvailable;
    private String mMovieBaseUrl;
    private String mHowToImagePath;
    private String mFailedImagePath;

    /**
     * Expects nested maps under meta, data, data.movie and data.image; if any is absent, a
     * NullPointerException is thrown.
     */
    public FigureSyncData(HashMap<String, Object> response) {

        Map<String, Object> meta = (Map<String, Object>) response.get("meta");
        // Only a numeric status equal to 0 marks the data available. A status of 0 makes
        // hasError() false, while 1 or a missing status leaves it true; a non-numeric status
        // throws ClassCastException.
        if (meta.get("status") != null && ((Number)meta.get("status")).intValue() == 0 ) {
            this.mIsAvailable = true;
        }

        Map<String, Object> data = (Map<String, Object>) response.get("data");

        Map<String, Object> movie = (Map<String, Object>) data.get("movie");
        this.mMovieBaseUrl = (String)movie.get("base_url");

        Map<String, Object> image = (Map<String, Object>) data.get("image");
        // Stored as given; a missing key leaves the path null.
        this.mHowToImagePath = (String)image.get("howto");
        this.mFailedImagePath = (String)image.get("alert_failed");
    }

    public boolean hasError() {
        return !mIsAvailable;
    }

    public String getMovieBaseUrl() {
        return mMovieBaseUrl;
    }

    public String getHowToImagePath() {
        return mHowToImagePath;
    }

    public String getFailedImagePath() {
        return mFailedImagePath;
    }

}
