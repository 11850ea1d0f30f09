package org.apache.a.a.a.a;

/**
 * One sync point as LocalAudioQuery builds it (the class keeps the name the code gives it): b()
 * clears it, b(t) sets the synced media time in seconds, a(d) sets the drift in seconds measured
 * for it, c() grades the drift, and a() gives the grade as VobileSyncQuerySyncAccuracy takes it
 * (-1 undefined, 0 low, 1 moderate, 2 high).
 */
public final class a_2 {
    private double mediaTime;
    private double drift;
    private int accuracy = -1;

    public void b() {
        mediaTime = 0;
        drift = 0;
        accuracy = -1;
    }

    public void b(double mediaTime) {
        this.mediaTime = mediaTime;
    }

    public void a(double drift) {
        this.drift = drift;
    }

    /** Within the 0.032 s band a sync needs: up to 8 ms is high, up to 16 ms moderate, the rest low. */
    public void c() {
        double d = Math.abs(drift);
        accuracy = d <= 0.008 ? 2 : d <= 0.016 ? 1 : d <= 0.032 ? 0 : -1;
    }

    public int a() {
        return accuracy;
    }
}
