package com.seltetec.vobilesyncapi.internal;

import com.seltetec.vobilesyncapi.VobileSyncQuerySyncAccuracy;

/**
 * One sync point as LocalAudioQuery builds it: reset() clears it, setMediaTime sets the synced
 * media time in seconds, setDrift sets the drift in seconds measured for it, gradeAccuracy()
 * grades the drift, and getAccuracy() gives the grade as VobileSyncQuerySyncAccuracy takes it.
 */
public final class SyncPoint {
    private double mediaTime;
    private double drift;
    private int accuracy = VobileSyncQuerySyncAccuracy.Undefined;

    public void reset() {
        mediaTime = 0;
        drift = 0;
        accuracy = VobileSyncQuerySyncAccuracy.Undefined;
    }

    public void setMediaTime(double mediaTime) {
        this.mediaTime = mediaTime;
    }

    public void setDrift(double drift) {
        this.drift = drift;
    }

    /** Within the 0.032 s band a sync needs: up to 8 ms is high, up to 16 ms moderate, the rest low. */
    public void gradeAccuracy() {
        double d = Math.abs(drift);
        accuracy = d <= 0.008 ? VobileSyncQuerySyncAccuracy.High
                : d <= 0.016 ? VobileSyncQuerySyncAccuracy.Moderate
                : d <= 0.032 ? VobileSyncQuerySyncAccuracy.Low : VobileSyncQuerySyncAccuracy.Undefined;
    }

    public int getAccuracy() {
        return accuracy;
    }
}
