/*
 * Holds a sync accuracy level as an int, meant to be one of Undefined -1, Low 0, Moderate 1 or
 * High 2, plus a Measurements object built in the constructor that records the device buffer size.
 */
package com.seltetec.vobilesyncapi;

/**
 * This is a data class intended to represent a discrete sync interval's accuracy and characteristics.
 */
public final class VobileSyncQuerySyncAccuracy {

    public static final int Undefined = -1;
    public static final int Low = 0;
    public static final int Moderate = 1;
    public static final int High = 2;
    public int value;

    public Measurements measurements;

    /**
     * The value is stored unchecked, so any int is kept.
     */
    public VobileSyncQuerySyncAccuracy(int value, int neighborADeviceBufferSize) {
        this.value = value;
        this.measurements = new Measurements();
        this.measurements.deviceBufferSize = neighborADeviceBufferSize;
    }

    public class Measurements {

        private VobileSyncQuerySyncAccuracy accuracy = VobileSyncQuerySyncAccuracy.this;
        public int deviceBufferSize;

        public Measurements() {

        }
    }

}
