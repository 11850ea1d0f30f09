/*
 * Single native DNA generator over PCM bytes, bound to the vobilesync library loaded at class
 * initialization.
 */
package com.seltetec.vobilesyncapi.utilities.avprocessor;

public class Idna {
    public native static void dnagen(byte[] pcm, int sr, int sc, int samples, float gain, String ffmpeg, String ffalign, String wavFile);

    static {
        System.loadLibrary("vobilesync");
    }
}
