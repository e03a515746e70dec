/*
 * Writes audio through native methods: createFile opens an output with rate and channel count,
 * write appends short samples, and close finishes the file.
 */
package com.norvavik.dalratix.api;

public class Sndfile {

    static {
        System.loadLibrary("sndfile");
        System.loadLibrary("resample");
        System.loadLibrary("loop");
    }

    public native void createFile(String path, int sample_rate, int num_channels);
    public native void write(short samples[], int size);
    public native void close();
}
