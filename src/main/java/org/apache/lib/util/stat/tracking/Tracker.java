/*
 * Holds a state code and three doubles, but only the code can be read back.
 */
package org.apache.lib.util.stat.tracking;

public final class Tracker {
    private int state;
    private double first;
    private double second;
    private double third;

    public final int getState() {
        return state;
    }

    public final void activate() {
        // The code starts at 0 and becomes 2 only here.
        state = 2;
    }

    public final void setFirst(double d) {
        first = d;
    }

    public final void setSecond(double d) {
        second = d;
    }

    public final void resetThird() {
        third = 0.0;
    }

}
