/*
 * Mutable holder returned by the native Adna.addTrack call, carrying the next sampling time point
 * as an int and the start and end times of a DNA string as doubles.
 */
package com.seltetec.vobilesyncapi.utilities.avprocessor;

public class ADD_TRACK_INFO {

    /**
     * t0 是下一个要採集的時間點
     * dnaStart 是 dna 字串起始時間點
     * dnaEnd 是 dna 字串結束時間點
     */
    private int t0 = 0;
    private double dnaStart = 0;
    private double dnaEnd = 0;

    public double getDnaEnd() {
        return dnaEnd;
    }

    public void setDnaEnd(double dnaEnd) {
        this.dnaEnd = dnaEnd;
    }

    public int getT0() {
        return t0;
    }

    public void setT0(int t0) {
        this.t0 = t0;
    }

    public double getDnaStart() {
        return dnaStart;
    }

    public void setDnaStart(double dnaStart) {
        this.dnaStart = dnaStart;
    }
}
