/*
 * Drives the save screen and the track list through their views and checks the files, options and
 * titles they leave behind. openSaveScreen and openTrackList reach those screens from the song
 * screen. save picks a format, types a name and waits for the progress view to hide again, which
 * is how the tests know the service has finished writing. The tests cover saving and reopening a
 * song, sharing, extracting a zip, deleting and importing from the list, and the WAV, MP3 and MIDI
 * exports, with MIDI behind a purchase.
 */
package com.norvavik.dalratix;

import static com.norvavik.dalratix.SamplesTest.rows;
import static com.norvavik.dalratix.SamplesTest.tapRow;
import static com.norvavik.dalratix.SamplesTest.waitForRows;
import static com.norvavik.dalratix.SongScreenTest.press;
import static com.norvavik.dalratix.SongScreenTest.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.norvavik.dalratix.api.Options;
import com.norvavik.dalratix.model.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The save and open screens, driven through their views.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenSaveTest {

    static View openSaveScreen(AppHost host) {
        screen(host, "song").findViewById(R.id.save).performClick();
        host.pump(100);
        return screen(host, "save");
    }

    /** Saves from the save screen in a format and waits for the service. */
    static void save(AppHost host, View saveScreen, String name, int formatButton) {
        saveScreen.findViewById(formatButton).performClick();
        ((EditText) saveScreen.findViewById(R.id.name)).setText(name);
        saveScreen.findViewById(R.id.save).performClick();
        // Checking the progress view straight after the click proves a save started; a save that
        // never began would otherwise pass the wait at once.
        assertEquals(View.VISIBLE, host.main.get().findViewById(R.id.progress).getVisibility());
        // Waits up to 20 seconds for the service to finish.
        host.waitFor(() -> host.main.get().findViewById(R.id.progress).getVisibility() != View.VISIBLE, 20000);
    }

    static ListView openTrackList(AppHost host) {
        host.main.get().openTrackList();
        host.pump(200);
        AlertDialog hint = (AlertDialog) ShadowDialog.getLatestDialog();
        // The track list can open with a hint dialog over it; it is dismissed if showing before
        // the list is returned.
        if (hint != null && hint.isShowing()) hint.dismiss();
        return screen(host, "track").findViewById(R.id.list);
    }

    @Test
    public void aSavedSongIsListedAndOpensAgain() throws Exception {
        try (AppHost host = AppHost.startNew()) {
            Track track = host.track();
            track.createPattern();
            // A second pattern and an order entry give the song values that the reload must bring
            // back, and the pattern count of 2 shows when the load has finished.
            track.setOrder(1, 3, 1);
            View save = openSaveScreen(host);
            ((EditText) save.findViewById(R.id.name)).setText("");
            save.findViewById(R.id.save).performClick();
            assertTrue(host.main.get().findViewById(R.id.progress).getVisibility() != View.VISIBLE);
            save(host, save, "beat1", R.id.format_gm);
            File file = new File(StorageUtils.getSongFile(host.app, "beat1.groove"));
            assertTrue(file.isFile());
            // A save records the file as the last track, titles the song after it and clears the
            // modified flag.
            assertEquals(file.getPath(), Options.lastTrack.value());
            assertEquals("beat1", host.main.get().getTrackTitle());
            assertFalse(track.isModified());

            host.main.get().onBackPressed();
            host.pump(100);
            host.main.get().createTrack();
            // A new track has one pattern, so the count rising to 2 after opening shows the saved
            // song was loaded.
            host.waitFor(() -> track.getPatternCount() == 1, 5000);
            ListView list = openTrackList(host);
            waitForRows(host, list, "beat1");
            tapRow(host, list, "beat1");
            list.findViewById(R.id.open).performClick();
            host.waitFor(() -> track.getPatternCount() == 2, 5000);
            host.pump(200);
            assertEquals(1, track.getOrder(1, 3));
            assertEquals("beat1", host.main.get().getTrackTitle());
            assertTrue(screen(host, "song").isShown());
        }
    }

    @Test
    public void listSharesDeletesImportsAndExtractsTracks() throws Exception {
        try (AppHost host = AppHost.startNew()) {
            Track track = host.track();
            save(host, openSaveScreen(host), "one", R.id.format_gm);
            File one = new File(StorageUtils.getSongFile(host.app, "one.groove"));
            // The zip holds a copy of one.groove under another name, to be extracted from the
            // list.
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(StorageUtils.getSongFile(host.app, "more.zip")))) {
                zip.putNextEntry(new ZipEntry("two.groove"));
                zip.write(Files.readAllBytes(one.toPath()));
            }
            host.main.get().onBackPressed();
            host.pump(100);

            ListView list = openTrackList(host);
            waitForRows(host, list, "more");
            List<String> tools = AppHost.texts(screen(host, "track"));
            assertFalse(tools.toString(), tools.contains("SD") || tools.contains("?"));
            tapRow(host, list, "one");
            list.findViewById(R.id.share).performClick();
            // Sharing starts a chooser wrapping the send intent, whose stream must be the
            // FileProvider URI of the file.
            Intent chooser = shadowOf(host.main.get()).getNextStartedActivity();
            Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(FileProvider.getUriForFile(host.app, "com.norvavik.dalratix.provider", one),
                    share.getParcelableExtra(Intent.EXTRA_STREAM));

            tapRow(host, list, "more");
            list.findViewById(R.id.open).performClick();
            host.pump(50);
            // Opening a zip asks first; confirming extracts it into a folder named after the zip.
            press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
            host.waitFor(() -> host.app.getString(R.string.file_extracted_success).equals(ShadowToast.getTextOfLatestToast()), 5000);
            assertTrue(new File(StorageUtils.getSongDir(host.app), "more/two.groove").isFile());
            host.waitFor(() -> {                             // the folder shows beside the zip at once
                AppHost.frames(list.getRootView(), 16);
                return Collections.frequency(rows(list), "more") == 2;
            }, 5000);

            tapRow(host, list, "one");
            list.findViewById(R.id.remove).performClick();
            // Removing also asks; once confirmed, the file is gone and its row has left the list.
            press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
            assertFalse(one.exists());
            assertFalse(rows(list).contains("one"));

            // import: the picker hands over a document, which is copied among the songs and opened
            File picked = new File(host.app.getExternalCacheDir(), "given.v2.groove");
            File two = new File(StorageUtils.getSongDir(host.app), "more/two.groove");
            Files.copy(two.toPath(), picked.toPath());
            // Because given.v2.groove already exists among the songs, the import takes the next
            // free name, given.v2(1), which also becomes the track title.
            Files.copy(two.toPath(), new File(StorageUtils.getSongFile(host.app, "given.v2.groove")).toPath());   // a taken name
            screen(host, "track").findViewById(R.id.import_track).performClick();
            Intent pick = shadowOf(host.main.get()).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
            Uri doc = FileProvider.getUriForFile(host.app, "com.norvavik.dalratix.provider", picked);
            // The picker's result is handed to the main activity by hand, carrying a content URI
            // for the file.
            shadowOf(host.main.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(doc));
            host.waitFor(() -> "given.v2(1)".equals(host.main.get().getTrackTitle()), 5000);
            assertTrue(new File(StorageUtils.getSongFile(host.app, "given.v2(1).groove")).isFile());
            assertEquals(host.app.getString(R.string.import_success_message), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void exportsAndTheMidiExportBehindItsPurchase() throws Exception {
        try (AppHost host = AppHost.startNew()) {
            Track track = host.track();
            File tone = Sounds.tone(host.app.getCacheDir(), "t.wav", 300, 0.1);
            track.addSample(tone.getPath(), "t.wav", -1);
            track.setChannelSampleId(0, 0, 0);
            track.setNote(0, 0, 0, true);
            track.setOrder(0, 0, 1);
            View save = openSaveScreen(host);
            save(host, save, "mix", R.id.format_wav);
            // The WAV export of the one-note song must be more than 44100 bytes, and the snackbar
            // names what was exported.
            assertTrue(new File(StorageUtils.getExportFile(host.app, "mix.wav")).length() > 44100);
            TextView snack = host.main.get().findViewById(com.google.android.material.R.id.snackbar_text);
            assertEquals("mix exported", snack.getText().toString());
            save(host, save, "mix", R.id.format_mp3);
            assertTrue(new File(StorageUtils.getExportFile(host.app, "mix.mp3")).length() > 0);

            save.findViewById(R.id.format_midi).performClick();
            assertEquals(StoreActivity.class.getName(),
                    shadowOf(host.main.get()).getNextStartedActivity().getComponent().getClassName());
            // Clicking the locked MIDI format opens the store and leaves the button unselected.
            assertFalse(save.findViewById(R.id.format_midi).isSelected());

            MainApplication.get(host.app).getStore().save(Collections.singletonList(
                    new Purchase(Store.MIDI_EXPORT, "order", host.app.getPackageName(), 1L, "token")));
            save(host, save, "mix", R.id.format_midi);
            byte[] midi = Files.readAllBytes(new File(StorageUtils.getExportFile(host.app, "mix.mid")).toPath());
            // A standard MIDI file begins with the MThd header chunk.
            assertEquals("MThd", new String(midi, 0, 4));
        }
    }
}
