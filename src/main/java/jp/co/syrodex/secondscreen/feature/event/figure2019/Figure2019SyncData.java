/*
 * Parses a response map into the sync feature's settings. These are an availability flag from
 * meta.status, movie base and live URLs, how-to and failure image paths, and a schedule of entries
 * keyed by date.
 */
package jp.co.syrodex.secondscreen.feature.event.figure2019;

import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class Figure2019SyncData {

    private boolean mIsAvailable = false;

    private String mHowToImagePath;
    private String mFailedImagePath;
    private String mMovieBaseUrl;
    private String mMovieLiveUrl;

    private Map<String, Map<String, Object>> mSchedule;

    public Figure2019SyncData(HashMap<String, Object> response) {

        Map meta = (Map)response.get("meta");
        // Only a status that is present and equals 0 marks the data available. A missing status or
        // any other number leaves hasError returning true.
        if (meta.get("status") != null && ((Number)meta.get("status")).intValue() == 0) {
            mIsAvailable = true;
        }
        // As with meta, data, movie and image must all be present; a missing one throws
        // NullPointerException.
        Map data = (Map)response.get("data");
        Map movie = (Map)data.get("movie");
        mMovieBaseUrl = (String) movie.get("base_url");
        mMovieLiveUrl = (String) movie.get("live_url");
        Map image = (Map)data.get("image");
        mHowToImagePath = (String)image.get("howto");
        mFailedImagePath = (String)image.get("alert_failed");
        mSchedule = (Map)data.get("schedule");
    }

    public boolean hasError() {
        return !mIsAvailable;
    }

    public String getMovieBaseUrl() {
        return mMovieBaseUrl;
    }

    public String getLiveUrl() {
        return mMovieLiveUrl;
    }

    public String getHowToImagePath() {
        return mHowToImagePath;
    }

    public String getFailedImagePath() {
        return mFailedImagePath;
    }

    /**
     * スケジュールを返す。存在しない場合はNULLを返す。
     *
     * @return スケジュールデータ
     */
    public Map<String, Object> getSchedule() {
        // The key is today's local date as eight digits (year, month, day). The result is null
        // when the schedule has no entry for today.
        String todayKey = DateFormat.format("yyyyMMdd", Calendar.getInstance()).toString();
        return mSchedule.get(todayKey);
    }
}
