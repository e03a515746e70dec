package com.norvavik.dalratix;

/**
 * The song and the sequencer engine. The engine is native (libloop), one per process; this class
 * is its Java face and holds no state of its own.
 * Values: state 0 normal, 1 solo, 2 muted; volumes 0..100; pan and velocity 0..1; a note is 0 or
 * its pitch + 1; order cells 0 empty, 1 begin, 2 cut; play mode 0 preview, 1 pattern, 2 song.
 */
public class Track {
    static {
        System.loadLibrary("sndfile");
        System.loadLibrary("resample");
        System.loadLibrary("loop");
    }

    /**
     * Format 0 is the .groove file; 1 wav, 2 ogg, 3 flac, 4 mid and 5 mp3 are exports.
     */
    public static boolean isExport(int format) {
        return format != 0;
    }

    // track and files
    public native void createNewTrack();
    /** 0 loaded, -2 corrupt (a new track is left), another negative value when unreadable. */
    public native int loadTrack(String filename, String cachePath);
    /** A negative value when the file could not be written. */
    public native int saveTrack(String filename, int format);
    public native boolean isModified();
    public native void release();

    // transport
    public native int getPlayMode();
    public native void setPlayMode(int mode);
    public native void playPattern(int pid);
    public native void playList();
    public native void playNote(int pid, int cid, int note);
    public native void playFile(String path);
    public native void stopPlayPreview();
    public native boolean isStepChanged();
    /** 0 while the pattern does not sound, else its step + 1. */
    public native int getCurrentStep(int pid);
    public native int getOrderPos();
    public native void setOrderPos(int pos);
    public native int getMaxOrder();
    public native int getTempo();
    public native void setTempo(int bpm);

    // song
    public native int getPatternCount();
    public native int createPattern();
    public native void clonePattern(int pid);
    public native void removePattern(int pid);
    public native void movePattern(int pid, int direction);
    public native String getPatternName(int pid);
    public native void setPatternName(int pid, String name);
    public native int getPatternState(int pid);
    public native void setPatternState(int pid, int state);
    public native int getPatternVolume(int pid);
    public native void setPatternVolume(int pid, int volume);
    public native int getOrder(int pid, int pos);
    public native void setOrder(int pid, int pos, int value);
    /** 0 empty, 1 begin, 2 middle, 3 end, 4 cut. */
    public native int getOrderType(int pid, int pos);

    // pattern content
    public native void getPatternMeasure(int pid, int[] measure);
    public native void setPatternMeasure(int pid, int beats, int notesPerBeat);
    public native int getNote(int pid, int cid, int step);
    public native void setNote(int pid, int cid, int step, boolean on);
    public native void setPitch(int pid, int cid, int step, int note);
    public native void setVelocity(int pid, int cid, int step, float velocity);
    public native float getNoteVolume(int pid, int cid, int step);
    /** cid -1 means every channel of the pattern. */
    public native void copy(int pid, int cid);
    public native void paste(int pid, int cid);
    public native void clear(int pid, int cid);
    public native void shift(int pid, int cid, int delta);
    public native void transpose(int pid, int cid, int delta);

    // channels
    public native String getChannelName(int pid, int cid);
    public native int getChannelState(int pid, int cid);
    public native void setChannelState(int pid, int cid, int state);
    public native int getChannelVolume(int pid, int cid);
    public native void setChannelVolume(int pid, int cid, int volume);
    public native float getChannelPan(int pid, int cid);
    public native void setChannelPan(int pid, int cid, float pan);
    public native void setChannelSampleId(int pid, int cid, int sid);

    // samples
    /** Returns the sample id, or -1 when the file can't be decoded. */
    public native int addSample(String path, String name, int replaceSid);
    public native void deleteSample(int sid);
    public native int getSampleCount();
    public native String getSampleName(int sid);
    public native String getSamplePath(int sid);
    public native int getSampleByName(String name);
    public native boolean isSampleSupported(String path);

    // effects of a pattern, by their place in its chain
    public native int getFxCount(int pid);
    public native int getFxType(int pid, int fx);
    public native int addFx(int pid, int type);
    public native void removeFx(int pid, int fx);
    public native float getFxParameter(int pid, int fx, int index);
    public native void setFxParameter(int pid, int fx, int index, float value);
}
