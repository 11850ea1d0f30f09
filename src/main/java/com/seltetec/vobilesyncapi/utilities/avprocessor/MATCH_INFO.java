package com.seltetec.vobilesyncapi.utilities.avprocessor;

/**
 * Filled by Adna.match, one per matched track: the track's id and the sample's offset in the track
 * in seconds (skew), plus the share of fingerprint bits that agreed (score).
 */
public class MATCH_INFO {
    private int dnaID = 0;
    private double skew = 0;
    private double score = 0;

    public int getDnaID() {
        return dnaID;
    }

    public void setDnaID(int dnaID) {
        this.dnaID = dnaID;
    }

    public double getSkew() {
        return skew;
    }

    public void setSkew(double skew) {
        this.skew = skew;
    }

    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }
}
