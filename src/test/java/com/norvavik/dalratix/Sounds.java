package com.norvavik.dalratix;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Test sounds: short mono 16-bit WAV files, and levels of rendered audio.
 */
public class Sounds {

    /** A tone of the given frequency and length that fades out, as a WAV file. */
    public static File tone(File dir, String name, double hz, double seconds) throws IOException {
        int rate = 44100, frames = (int) (rate * seconds);
        short[] pcm = new short[frames];
        for (int i = 0; i < frames; i++) {
            double fade = 1.0 - (double) i / frames;
            pcm[i] = (short) (20000 * fade * Math.sin(2 * Math.PI * hz * i / rate));
        }
        File file = new File(dir, name);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeBytes("RIFF");
            out.writeInt(Integer.reverseBytes(36 + 2 * frames));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeInt(Integer.reverseBytes(rate));
            out.writeInt(Integer.reverseBytes(rate * 2));
            out.writeShort(Short.reverseBytes((short) 2));
            out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(2 * frames));
            for (short s : pcm) out.writeShort(Short.reverseBytes(s));
        }
        return file;
    }

    /** The 16-bit samples of a WAV file that libsndfile wrote (a 44-byte header). */
    public static short[] wavData(File file) throws IOException {
        byte[] b = java.nio.file.Files.readAllBytes(file.toPath());
        short[] pcm = new short[(b.length - 44) / 2];
        for (int i = 0; i < pcm.length; i++) pcm[i] = (short) ((b[44 + 2 * i] & 0xff) | b[45 + 2 * i] << 8);
        return pcm;
    }

    /** The peak of interleaved 16-bit samples between two frames. */
    public static int peak(short[] stereo, int fromFrame, int toFrame) {
        int peak = 0;
        for (int i = 2 * fromFrame; i < 2 * toFrame && i < stereo.length; i++) peak = Math.max(peak, Math.abs(stereo[i]));
        return peak;
    }
}
