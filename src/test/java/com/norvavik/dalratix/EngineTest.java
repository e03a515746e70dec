/*
 * Exercises the audio engine through MainService intents and the Track API. Samples are added by
 * an intent command whose result code comes back on a ResultReceiver. Playback is toggled, and the
 * pattern step and song position are compared with elapsed wall-clock time. The mix is pulled
 * straight from a JavaAudioPlayer. The receiver and the results list are shared by addSample and
 * the test; each addSample call notes the list size first and waits for one new entry, so calls
 * must not overlap.
 */
package com.norvavik.dalratix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.norvavik.dalratix.services.JavaAudioPlayer;
import com.norvavik.dalratix.services.MainService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Playback through the service's commands: samples added, notes played at the tempo, the mix.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Result codes in arrival order; the receiver has no handler, so it runs on whichever thread
     * sends, and it appends under the list's lock.
     */
    private final List<Integer> results = new ArrayList<>();
    private final ResultReceiver receiver = new ResultReceiver(null) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            synchronized (results) {
                results.add(resultCode);
            }
        }
    };

    /**
     * Sends a SAMPLE_ADD intent for the file with the given PID and CID extras and sample -1. It
     * waits up to 5000 ms for the result code meant for this call: the new sample's index, or -1,
     * which the test expects for an unreadable file.
     */
    private int addSample(AppHost host, File file, int pid, int cid) {
        int before = results.size();
        Intent intent = new Intent("com.dalratix.api.action.SAMPLE_ADD", Uri.parse(file.getPath()),
                host.app, MainService.class);
        intent.putExtra("com.dalratix.api.extra.PID", pid);
        intent.putExtra("com.dalratix.api.extra.CID", cid);
        intent.putExtra("com.dalratix.api.extra.SAMPLE", -1);
        intent.putExtra("com.dalratix.api.extra.RR", receiver);
        host.app.startService(intent);
        host.waitFor(() -> results.size() > before, 5000);
        return results.get(before);
    }

    /**
     * Renders audio at two shorts per frame by calling nativeProcess 256 frames (512 shorts) at a
     * time, clipping the last chunk: 4000 frames takes 16 calls and copies only 2 * (4000 - 3840)
     * = 320 shorts from the final one.
     */
    private static short[] pull(int frames) {
        short[] out = new short[2 * frames];
        JavaAudioPlayer player = new JavaAudioPlayer();
        short[] chunk = new short[512];
        for (int done = 0; done < frames; done += 256) {
            player.nativeProcess(chunk);
            System.arraycopy(chunk, 0, out, 2 * done, Math.min(512, 2 * (frames - done)));
        }
        return out;
    }

    @Test
    public void serviceCommandsPlayTheNotesAtTheTempo() throws Exception {
        try (AppHost host = AppHost.start()) {
            host.app.startService(new Intent(MainService.CMD_CREATE, null, host.app, MainService.class));
            host.pump(200);
            Track track = host.track();
            // The results are the indexes of the two new samples, placed in channels 0 and 1 of
            // pattern 0.
            assertEquals(0, addSample(host, Sounds.tone(dir.getRoot(), "kick.wav", 60, 0.05), 0, 0));
            assertEquals(1, addSample(host, Sounds.tone(dir.getRoot(), "hat.wav", 3000, 0.05), 0, 1));
            assertEquals("kick.wav", track.getChannelName(0, 0));
            track.setNote(0, 0, 0, true);
            track.setNote(0, 1, 8, true);

            // 120 beats a minute, 4 notes a beat: a step every 125 ms
            track.playPattern(0);
            host.app.startService(new Intent(MainService.CMD_TOGGLE_PLAY, null, host.app, MainService.class));
            host.pump(100);
            assertTrue(host.service.get().isPlaying());
            int first = track.getCurrentStep(0);
            long start = System.nanoTime();
            host.pump(1000);
            int later = track.getCurrentStep(0);
            long steps = (System.nanoTime() - start) / 125000000L;
            // The modulo wraps past step 15: going from step 14 to step 3 counts (3 - 14 + 16) %
            // 16 = 5 steps, and two steps of slack absorb timing jitter.
            int advanced = (later - first + 16) % 16;
            assertTrue(first + " -> " + later + " in " + steps, Math.abs(advanced - steps) <= 2);
            host.app.startService(new Intent(MainService.CMD_TOGGLE_PLAY, null, host.app, MainService.class));
            host.pump(100);
            // Toggling again stops playback and puts the pattern back at step 0.
            assertEquals(0, track.getCurrentStep(0));

            // the song: pattern 0 set at beats 0 and 4, so 8 beats long, 2 beats a second
            track.setOrder(0, 0, 1);
            track.setOrder(0, 4, 1);
            assertEquals(8, track.getMaxOrder());
            track.setOrderPos(0);
            track.playList();
            host.app.startService(new Intent(MainService.CMD_TOGGLE_PLAY, null, host.app, MainService.class));
            host.pump(20);
            start = System.nanoTime();
            host.pump(1600);
            int pos = track.getOrderPos();
            // At 2 beats a second a beat is 500 ms, so 1600 ms should reach about beat 3, with one
            // beat of slack.
            long beats = (System.nanoTime() - start) / 500000000L;
            assertTrue("position " + pos + " after " + beats, Math.abs(pos - beats) <= 1);
            host.service.get().stop();

            // the mix: the kick at step 0 sounds for 50 ms, then nothing until the hat at step 8
            track.playPattern(0);
            short[] mix = pull(44100);
            // Peaks are read over index ranges of the pulled buffer: loud at the start where the
            // kick sounds, silent in a range that ends before the hat.
            assertTrue(Sounds.peak(mix, 0, 2000) > 5000);
            assertEquals(0, Sounds.peak(mix, 2500, 44100 - 100));
            // Channel state 2 on channel 0 must leave the first 4000 frames all zero.
            track.setChannelState(0, 0, 2);
            track.playPattern(0);
            assertEquals(0, Sounds.peak(pull(4000), 0, 4000));

            File bad = dir.newFile("bad.wav");
            try (FileOutputStream out = new FileOutputStream(bad)) {
                out.write("RIFF not a wave at all".getBytes());
            }
            // A file with a RIFF header but no wave data is refused with -1, and the sample count
            // stays at 2.
            assertEquals(-1, addSample(host, bad, 0, 2));
            assertEquals(2, track.getSampleCount());
        }
    }
}
