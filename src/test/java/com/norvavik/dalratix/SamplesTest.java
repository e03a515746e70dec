/*
 * Exercises the sample screens through Robolectric: the channel's sample list, the file browser,
 * zip extraction, the recorder and the rating bar. Each test starts a fresh AppHost, writes its
 * inputs as real files under the app's storage folders and opens the sample list through
 * openSampleList. It then checks the Track, toasts and list rows. Work that finishes in the
 * background is awaited with host.waitFor polls rather than fixed pumps. toneAtTheMicrophone
 * replaces the shadow microphone with a paced sine source, which quietMicrophone removes after
 * every test.
 */
package com.norvavik.dalratix;

import static com.norvavik.dalratix.SongScreenTest.press;
import static com.norvavik.dalratix.SongScreenTest.screen;
import static com.norvavik.dalratix.SongScreenTest.sequencer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norvavik.dalratix.api.Options;
import com.norvavik.dalratix.ui.CircleProgressBar;
import com.norvavik.dalratix.ui.Sequencer;
import com.norvavik.dalratix.ui.Touch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The track's samples, the file browser, zip import and recording, driven through their views.
 */
@RunWith(RobolectricTestRunner.class)
public class SamplesTest {

    @After
    public void quietMicrophone() {
        // ShadowAudioRecord keeps its source in static state, so a source left set would feed the
        // microphone of a later test.
        ShadowAudioRecord.clearSource();
    }

    /** Opens the sample list of channel 0 of pattern 0 from the song screen. */
    static View openSampleList(AppHost host) {
        // On the song screen the name column opens pattern 0, and in the pattern editor the left
        // half of the name column opens the sample list of channel 0.
        Sequencer song = sequencer(screen(host, "song"));
        Touch.tap(song, Touch.nameX(song), Touch.channelY(song, 0));
        host.pump(100);
        Sequencer pattern = sequencer(screen(host, "pattern"));
        Touch.tap(pattern, Touch.nameX(pattern) / 2, Touch.channelY(pattern, 0));
        host.pump(200);
        return screen(host, "samples");
    }

    static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Each adapter item must be a Map, and its title entry is the text the tests compare;
            // a missing title becomes the string "null".
            out.add(String.valueOf(((java.util.Map<?, ?>) list.getItemAtPosition(i)).get("title")));
        }
        return out;
    }

    /** Taps a row by its title and lets the row's menu open. */
    static void tapRow(AppHost host, ListView list, String title) {
        // Fails with the current rows if the title is absent. The item click goes by position with
        // no view, and the drawn frames let the row's action buttons appear.
        int pos = rows(list).indexOf(title);
        assertTrue(title + " in " + rows(list), pos >= 0);
        list.performItemClick(null, pos, pos);
        AppHost.frames(list.getRootView(), 50);
    }

    static void waitForRows(AppHost host, ListView list, String title) {
        // Redraws 16 frames on each poll so the adapter's new rows are laid out, and polls until
        // the title shows, with 5000 as the waitFor limit.
        host.waitFor(() -> {
            AppHost.frames(list.getRootView(), 16);
            return rows(list).contains(title);
        }, 5000);
    }

    static View browser(AppHost host) {
        host.pump(200);
        // A hint dialog may open with the browser; it is dismissed when showing so that the later
        // dialog lookups and taps reach the browser itself.
        AlertDialog hint = (AlertDialog) ShadowDialog.getLatestDialog();
        if (hint != null && hint.isShowing()) hint.dismiss();
        return screen(host, "files");
    }

    @Test
    public void browserAddsSamplesAndTheListBindsPreviewsDeletesAndReplaces() throws Exception {
        try (AppHost host = AppHost.startNew()) {
            // The kit folder holds two tones and a text file, but only the two wav files are
            // listed inside it; the root also lists the four folders named in the check.
            File kit = new File(StorageUtils.getSamplesDir(host.app), "kit");
            kit.mkdirs();
            Sounds.tone(kit, "a.wav", 100, 0.1);
            Sounds.tone(kit, "b.wav", 900, 0.1);
            Files.write(new File(kit, "notes.txt").toPath(), "text".getBytes());
            Track track = host.track();

            View samples = openSampleList(host);
            samples.findViewById(R.id.add).performClick();
            View files = browser(host);
            ListView list = files.findViewById(R.id.list);
            waitForRows(host, list, "kit");
            assertTrue(rows(list).containsAll(List.of("808", "909", "DSynth", "Linn")));
            tapRow(host, list, "kit");
            waitForRows(host, list, "a.wav");
            assertEquals(List.of("a.wav", "b.wav"), rows(list));

            // Tapping a file previews it through the service without starting the track, so play
            // mode stays 0, and opens its row buttons: accept adds the file and binds it to
            // channel 0, while add only adds it.
            tapRow(host, list, "a.wav");                     // preview
            host.pump(200);
            assertTrue(host.service.get().isPlaying());
            assertEquals(0, track.getPlayMode());
            list.findViewById(R.id.accept).performClick();   // add and set to the channel
            host.waitFor(() -> track.getSampleCount() == 1, 5000);
            host.pump(100);
            assertEquals(host.app.getString(R.string.sample_added_success), ShadowToast.getTextOfLatestToast());
            assertEquals("a.wav", track.getChannelName(0, 0));
            tapRow(host, list, "b.wav");
            list.findViewById(R.id.add).performClick();      // add only
            host.waitFor(() -> track.getSampleCount() == 2, 5000);
            assertEquals("a.wav", track.getChannelName(0, 0));
            tapRow(host, list, "a.wav");
            // Adding a.wav a second time keeps the new copy apart under the name a1.wav, the third
            // sample at index 2.
            list.findViewById(R.id.add).performClick();      // the same file again
            host.waitFor(() -> track.getSampleCount() == 3, 5000);
            assertEquals("a1.wav", track.getSampleName(2));

            host.main.get().onBackPressed();
            host.pump(200);
            ListView sampleList = samples.findViewById(R.id.list);
            waitForRows(host, sampleList, "a1.wav");
            assertEquals(List.of("a.wav", "b.wav", "a1.wav"), rows(sampleList));
            // Accepting b.wav in the sample list binds it to channel 0, so removing a.wav after
            // the confirm dialog leaves two samples and that binding unchanged.
            tapRow(host, sampleList, "b.wav");
            sampleList.findViewById(R.id.accept).performClick();
            host.pump(200);
            assertEquals("b.wav", track.getChannelName(0, 0));
            tapRow(host, sampleList, "a.wav");
            sampleList.findViewById(R.id.remove).performClick();
            press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
            host.pump(200);
            waitForRows(host, sampleList, "b.wav");
            assertEquals(List.of("b.wav", "a1.wav"), rows(sampleList));
            assertEquals("b.wav", track.getChannelName(0, 0));

            // Replacing a1.wav with b.wav from the browser stores the new copy as b1.wav at index
            // 1, where a1.wav was, keeps the count at 2 and leaves channel 0 bound to b1.wav.
            tapRow(host, sampleList, "a1.wav");
            sampleList.findViewById(R.id.replace).performClick();
            files = browser(host);
            list = files.findViewById(R.id.list);
            waitForRows(host, list, "b.wav");
            tapRow(host, list, "b.wav");
            list.findViewById(R.id.accept).performClick();
            host.waitFor(() -> "b1.wav".equals(track.getChannelName(0, 0)), 5000);   // added, then bound
            assertEquals("b1.wav", track.getSampleName(1));
            assertEquals(2, track.getSampleCount());
        }
    }

    @Test
    public void aZipOfSamplesIsExtractedIntoTheSamplesFolder() throws Exception {
        try (AppHost host = AppHost.startNew()) {
            File dir = new File(StorageUtils.getSamplesDir(host.app));
            // Sounds.tone also writes x.wav and y.wav into the samples folder itself, so the root
            // lists them beside pack.zip; only the zip entries carry the kit/ prefix.
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "pack.zip")))) {
                for (String name : new String[]{"x.wav", "y.wav"}) {
                    zip.putNextEntry(new ZipEntry("kit/" + name));   // no entry of its own for the folder
                    zip.write(Files.readAllBytes(Sounds.tone(dir, name, 300, 0.05).toPath()));
                }
            }
            View samples = openSampleList(host);
            samples.findViewById(R.id.add).performClick();
            ListView list = browser(host).findViewById(R.id.list);
            waitForRows(host, list, "pack.zip");
            tapRow(host, list, "y.wav");                     // selected before the list changes
            tapRow(host, list, "pack.zip");
            // Confirming extracts the zip into a pack folder that holds kit/x.wav and kit/y.wav,
            // as the walk down pack and kit at the end shows.
            press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
            host.waitFor(() -> host.app.getString(R.string.file_extracted_success).equals(ShadowToast.getTextOfLatestToast()), 5000);
            waitForRows(host, list, "pack");                 // the folder shows at once
            tapRow(host, list, "x.wav");                     // now where y.wav was
            list.findViewById(R.id.accept).performClick();
            host.waitFor(() -> "x.wav".equals(host.track().getChannelName(0, 0)), 5000);
            tapRow(host, list, "pack");
            tapRow(host, list, "kit");
            waitForRows(host, list, "x.wav");
            assertEquals(List.of("x.wav", "y.wav"), rows(list));
        }
    }

    /** The microphone hears a tone, in real time. */
    static void toneAtTheMicrophone() {
        // Fills each read with a 440 Hz sine of amplitude 8000 at 44100 samples a second, keeping
        // the phase between reads so the wave runs on. It then sleeps as long as the samples would
        // last: a read of 4410 shorts sleeps 100 ms.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            long phase;

            @Override
            public int readInShortArray(short[] a, int off, int size, boolean blocking) {
                for (int i = 0; i < size; i++, phase++) a[off + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * phase / 44100.0));
                try {
                    Thread.sleep(size * 1000L / 44100);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the reading thread can still see it.
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    @Test
    public void recordingBecomesASampleOrIsCancelled() throws Exception {
        try (AppHost host = AppHost.startNew()) {
            toneAtTheMicrophone();
            shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
            View samples = openSampleList(host);
            samples.findViewById(R.id.record).performClick();
            host.pump(100);
            View recorder = screen(host, "record");
            CircleProgressBar ring = recorder.findViewById(R.id.progressBar);
            // The first click starts a countdown that the pump outlasts, after which the ring's
            // text asks for a tap to stop; the second click stops the recording and opens the name
            // dialog.
            ring.performClick();
            host.pump(2500);                                  // a second of countdown, then recording
            assertEquals(host.app.getString(R.string.record_tap_stop),
                    ((TextView) recorder.findViewById(R.id.innerText)).getText().toString());
            ring.performClick();
            host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 5000);
            AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
            ((TextView) name.findViewById(R.id.name)).setText("voice");
            // The typed name "voice" becomes voice.wav, both as sample 0 in the track and as a
            // file in the record folder.
            press(name, DialogInterface.BUTTON_POSITIVE);
            Track track = host.track();
            host.waitFor(() -> track.getSampleCount() == 1, 5000);
            assertEquals("voice.wav", track.getSampleName(0));
            File recorded = new File(StorageUtils.getRecordDir(host.app), "voice.wav");
            short[] pcm = Sounds.wavData(recorded);
            // More than 44100 / 2 = 22050 samples means over half a second at the source's rate,
            // and a peak above 5000 shows that the tone, whose amplitude is 8000, was recorded.
            assertTrue(pcm.length > 44100 / 2);
            assertTrue(Sounds.peak(pcm, 0, pcm.length) > 5000);

            // A second recording is started and then closed, which shows the cancelled toast and
            // leaves no file beside voice.wav.
            ring.performClick();
            host.pump(1500);
            recorder.findViewById(R.id.close).performClick();
            host.pump(500);
            assertEquals(host.app.getString(R.string.record_cancelled), ShadowToast.getTextOfLatestToast());
            String[] left = new File(StorageUtils.getRecordDir(host.app)).list();
            assertEquals(List.of("voice.wav"), List.of(left));
        }
    }

    @Test
    public void ratingBarAsksOnceItIsDue() throws Exception {
        try (AppHost host = AppHost.startNew()) {
            // A rating time of 1 is long past, so the rating bar shows when the sample list opens.
            Options.ratingTime.setValue(1L);
            View samples = openSampleList(host);
            View later = samples.findViewById(R.id.rating_later);
            assertTrue(later.isShown());
            later.performClick();
            // The later button takes the bar out of the view tree and moves the rating time more
            // than 23 hours past now.
            assertFalse(samples.findViewById(R.id.rating_later) != null);
            assertTrue(Options.ratingTime.value() > System.currentTimeMillis() + 23 * 3600 * 1000L);
        }
    }
}
