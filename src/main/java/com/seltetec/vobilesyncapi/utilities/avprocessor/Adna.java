/*
 * Static native entry points for audio DNA generation, track and table management, and matching.
 * All of them are bound to the vobilesync library, which the static block loads when the class is
 * first initialized.
 */
package com.seltetec.vobilesyncapi.utilities.avprocessor;

import java.util.ArrayList;

public class Adna {
    // audio dna
    public native static void match(String reference, int channels, int sampleRate, int source, int duration, int db_id, ArrayList<MATCH_INFO> result);

    /**
     * Returns an int status, and AudioEncoder treats 0 as success. The input is 16-bit PCM bytes.
     */
    public native static int dnagen(byte[] pcm, String ffmpeg, String ffalign, String wavFile);//pcm16bits

    public native static double version();

    public native static ADD_TRACK_INFO addTrack(String dna, int db_id, boolean isFile, int channels, int sampleRate);

    public native static void createRecycledTableList(int sec);

    public native static void destroyTableList();

    public native static void recycleTable();

    public native static void addTable(int db_id);

    static {
        System.loadLibrary("vobilesync");
    }
}
