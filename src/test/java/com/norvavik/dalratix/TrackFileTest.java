/*
 * Saves, loads and exports songs the way the app does, then checks the files and the reloaded
 * model. buildSong fills a fresh track with two generated tones, two patterns and order cells.
 * save calls the activity's saveTrack and waits for the progress view to hide. command sends load
 * and create actions straight to MainService as explicit intents, with the format as an extra.
 * Each test reads the model only after waiting for the service's work.
 */
package com.norvavik.dalratix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.norvavik.dalratix.api.Options;
import com.norvavik.dalratix.services.JavaAudioPlayer;
import com.norvavik.dalratix.services.MainService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Saving and loading .groove files and the exports, through the service's commands.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackFileTest {
    /**
     * Holds the generated tone files, and JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Builds an explicit intent for MainService and passes no data URI when data is null.
     */
    static void command(AppHost host, String action, String data, int format) {
        Intent intent = new Intent(action, data == null ? null : Uri.parse(data), host.app, MainService.class);
        intent.putExtra("format", format);
        host.app.startService(intent);
    }

    /** Saves under a name as the save screen does, and waits until the service is done. */
    static File save(AppHost host, String name, int format, String ext) {
        // Format 0 writes into the song folder, and every other format writes into the export
        // folder.
        File file = new File(format == 0 ? StorageUtils.getSongFile(host.app, name + ext)
                : StorageUtils.getExportFile(host.app, name + ext));
        // Deleting first means a file left over from an earlier save cannot pass for the new one.
        file.delete();
        host.main.get().saveTrack(name, format, false);
        // Waits up to 20000 ms for the progress view to stop being visible.
        host.waitFor(() -> host.main.get().findViewById(R.id.progress).getVisibility() != android.view.View.VISIBLE, 20000);
        return file;
    }

    /** Two samples, two patterns and an order. */
    static void buildSong(AppHost host, File dir) throws Exception {
        Track track = host.track();
        // Sample ids follow the order of adding, so kick is sample 0 and hat is sample 1.
        track.addSample(Sounds.tone(dir, "kick.wav", 60, 0.1).getPath(), "kick.wav", -1);
        track.addSample(Sounds.tone(dir, "hat.wav", 3000, 0.05).getPath(), "hat.wav", -1);
        track.setTempo(100);
        track.setChannelSampleId(0, 0, 0);
        track.setNote(0, 0, 0, true);
        track.setNote(0, 0, 8, true);
        track.setVelocity(0, 0, 8, 0.5f);
        // The new pattern's id is kept, and later calls address it by that id.
        int pid = track.createPattern();
        track.setPatternName(pid, "Hats");
        track.setPatternMeasure(pid, 2, 8);
        track.setPatternVolume(pid, 70);
        track.setChannelSampleId(pid, 3, 1);
        track.setChannelPan(pid, 3, 0.25f);
        // Pitch 67 is stored as note 68, since notes read back as pitch plus one.
        track.setPitch(pid, 3, 5, 67);
        track.setOrder(0, 0, 1);
        track.setOrder(0, 4, 1);
        track.setOrder(pid, 2, 1);
    }

    @Test
    public void savedSongLoadsBackTheSame() throws Exception {
        try (AppHost host = AppHost.startNew()) {
            buildSong(host, dir.getRoot());
            File file = save(host, "mysong", 0, ".groove");
            // Saving remembers the file as the last track and clears the modified flag.
            assertEquals(file.getPath(), Options.lastTrack.value());
            assertFalse(host.track().isModified());

            // Replaces the track with a new one and waits for its single pattern before loading,
            // so the later pattern count of 2 can only come from the file.
            command(host, MainService.CMD_CREATE, null, 0);
            host.waitFor(() -> host.track().getPatternCount() == 1, 5000);
            command(host, MainService.CMD_LOAD, file.getPath(), 0);
            Track track = host.track();
            host.waitFor(() -> track.getPatternCount() == 2, 5000);
            assertEquals(100, track.getTempo());
            assertEquals(2, track.getSampleCount());
            assertEquals("hat.wav", track.getChannelName(1, 3));
            assertEquals("Hats", track.getPatternName(1));
            int[] measure = new int[2];
            track.getPatternMeasure(1, measure);
            assertArrayEquals(new int[]{2, 8}, measure);
            assertEquals(70, track.getPatternVolume(1));
            assertEquals(0.25f, track.getChannelPan(1, 3), 1e-6);
            assertEquals(68, track.getNote(1, 3, 5));
            // Step 8 had no pitch set, so it holds the default note 61.
            assertEquals(61, track.getNote(0, 0, 8));
            assertEquals(0.5f, track.getNoteVolume(0, 0, 8), 1e-6);
            assertEquals(1, track.getOrder(0, 4));
            assertEquals(1, track.getOrder(1, 2));
            assertEquals(8, track.getMaxOrder());
            assertTrue(new File(track.getSamplePath(0)).isFile());
        }
    }

    @Test
    public void exportsWriteTheRenderedSong() throws Exception {
        try (AppHost host = AppHost.startNew()) {
            buildSong(host, dir.getRoot());
            File wav = save(host, "song", 1, ".wav");
            // 8 beats at 100 a minute, and a second for the sounds to end
            long frames = (wav.length() - 44) / 4;
            // At 100 beats a minute, 8 beats last 4.8 s, which is 211680 frames. Adding 44100
            // frames gives 255780, and a difference of 2 frames is allowed.
            assertEquals(8 * 60.0 / 100 * 44100 + 44100, frames, 2);
            assertTrue(Sounds.peak(Sounds.wavData(wav), 0, 2000) > 5000);
            // A beat lasts 0.6 s, or 26460 frames, so frame 158760 is the start of beat 6. The
            // 2000-frame window after it must hold sound.
            assertTrue(Sounds.peak(Sounds.wavData(wav), 158760, 160760) > 5000);   // beat 6, in pattern 0's last instance
            host.track().addFx(0, 0);                        // a delay starts cleared in each export
            // Saving twice with the delay added must give the same bytes, which would fail if
            // effect state carried over between exports.
            byte[] first = Files.readAllBytes(save(host, "song", 1, ".wav").toPath());
            assertArrayEquals(first, Files.readAllBytes(save(host, "song", 1, ".wav").toPath()));
            // Each compressed export must be accepted back as a sample and play with sound. The
            // check uses the peak of the first 256 frames of each of 40 buffers.
            for (String[] format : new String[][]{{"2", ".ogg"}, {"3", ".flac"}, {"5", ".mp3"}}) {
                File file = save(host, "song", Integer.parseInt(format[0]), format[1]);
                assertTrue(format[1], host.track().isSampleSupported(file.getPath()));
                host.track().playFile(file.getPath());
                short[] out = new short[512];
                int peak = 0;
                JavaAudioPlayer player = new JavaAudioPlayer();
                for (int i = 0; i < 40; i++) {
                    player.nativeProcess(out);
                    peak = Math.max(peak, Sounds.peak(out, 0, 256));
                }
                assertTrue(format[1] + " peak " + peak, peak > 3000);
            }
            byte[] midi = Files.readAllBytes(save(host, "song", 4, ".mid").toPath());
            // Checks the standard MIDI file header.
            assertEquals("MThd", new String(midi, 0, 4));
            assertEquals(3, midi[11]);   // the tempo track, kick and hat
            String events = Arrays.toString(midi);
            assertTrue(events.contains("-112, 60, 127") && events.contains("-109, 67, 127"));
        }
    }

    @Test
    public void aTruncatedFileLoadsAsCorrupt() throws Exception {
        try (AppHost host = AppHost.startNew()) {
            buildSong(host, dir.getRoot());
            File file = save(host, "cut", 0, ".groove");
            byte[] data = Files.readAllBytes(file.toPath());
            // Keeps only the first half of the saved bytes.
            Files.write(file.toPath(), Arrays.copyOf(data, data.length / 2));
            command(host, MainService.CMD_LOAD, file.getPath(), 0);
            // A failed load leaves a fresh track with one pattern, and the wait ends once that
            // track is in place.
            host.waitFor(() -> host.track().getPatternCount() == 1, 5000);
            host.pump(200);
            assertEquals(host.app.getString(R.string.error_file_corrupted), ShadowToast.getTextOfLatestToast());
            // No sample from the cut file remains.
            assertEquals(0, host.track().getSampleCount());
        }
    }
}
