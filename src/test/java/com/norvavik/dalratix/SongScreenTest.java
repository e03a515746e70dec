/*
 * Drives the song screen of a started app through its views under Robolectric and checks what each
 * gesture leaves in the Track model and in the service. Each test opens an AppHost in
 * try-with-resources, finds the "song" fragment's view with screen, and takes its Sequencer with
 * sequencer. It then taps or long-presses at coordinates from Touch and reads the result back from
 * host.track(). Drawer items are chosen with menu, which waits out the drawer's animation before
 * and after the click. Dialogs are answered with press, which runs the main looper so the button's
 * handler has acted before the next assertion.
 */
package com.norvavik.dalratix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.norvavik.dalratix.api.Options;
import com.norvavik.dalratix.ui.Sequencer;
import com.norvavik.dalratix.ui.Touch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The song screen, driven through its views.
 */
@RunWith(RobolectricTestRunner.class)
public class SongScreenTest {

    /**
     * Finds the fragment by its tag in the main activity's support fragment manager and fails with
     * the tag as the message if there is none. Returns that fragment's root view.
     */
    public static View screen(AppHost host, String tag) {
        Fragment f = host.main.get().getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, f);
        return f.getView();
    }

    /**
     * Assumes the sequencer is the first child of the content group, and the cast fails if it is
     * not. Drawing one frame first lets the sequencer size its cells, so Touch coordinates
     * computed afterwards match what a finger would hit.
     */
    public static Sequencer sequencer(View screen) {
        Sequencer s = (Sequencer) ((ViewGroup) screen.findViewById(R.id.content)).getChildAt(0);
        Touch.frame(s);
        return s;
    }

    /**
     * The drawer must already be open, for example from a long press on a name or a click on more.
     * Pumping 400 ms of frames lets the opening animation finish before the open check. The click
     * passes position as both position and id, and the second 400 ms lets the chosen action run
     * and the drawer settle.
     */
    public static void menu(View screen, int position) {
        ListView drawer = screen.findViewById(R.id.drawer);
        AppHost.frames(screen.getRootView(), 400);
        assertTrue(((DrawerLayout) screen.findViewById(R.id.drawer_layout)).isDrawerOpen(drawer));
        drawer.performItemClick(null, position, position);
        AppHost.frames(screen.getRootView(), 400);
    }

    /**
     * Idling the main looper after the click runs the posted handler and the dismissal, so a
     * caller can assert on the model right away.
     */
    public static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    /**
     * Takes the next queued intent off the shadow activity, so successive calls return intents in
     * the order they were started.
     */
    public static Intent nextActivity(AppHost host) {
        return shadowOf(host.main.get()).getNextStartedActivity();
    }

    @Test
    public void orderCellsPlayAsASongAndTheRulerMovesIt() throws Exception {
        try (AppHost host = AppHost.startNew()) {
            View song = screen(host, "song");
            Sequencer seq = sequencer(song);
            Track track = host.track();
            Touch.tap(seq, Touch.stepX(seq, 0), Touch.channelY(seq, 0));
            Touch.tap(seq, Touch.stepX(seq, 4), Touch.channelY(seq, 0));
            assertEquals(1, track.getOrder(0, 0));
            Touch.longPress(seq, Touch.stepX(seq, 6), Touch.channelY(seq, 0));
            assertEquals(2, track.getOrder(0, 6));
            assertEquals(4, track.getOrderType(0, 6));
            Touch.tap(seq, Touch.stepX(seq, 6), Touch.channelY(seq, 0));
            assertEquals(0, track.getOrder(0, 6));
            assertEquals(8, track.getMaxOrder());

            // A tap on the ruler row, below the grid, moves the play position to step 3 before
            // playback starts.
            Touch.tap(seq, Touch.stepX(seq, 3), Touch.rulerY(seq));
            assertEquals(3, track.getOrderPos());
            song.findViewById(R.id.play).performClick();
            // After 1200 ms of pumping, playback runs in mode 2 and has advanced from step 3 to at
            // least step 4. The message carries the position reached if the check fails.
            host.pump(1200);
            assertTrue(host.service.get().isPlaying());
            assertEquals(2, track.getPlayMode());
            assertTrue("at " + track.getOrderPos(), track.getOrderPos() >= 4);
            // A long click on play, unlike a click, stops playback and rewinds the position to 0.
            song.findViewById(R.id.play).performLongClick();
            host.pump(100);
            assertFalse(host.service.get().isPlaying());
            assertEquals(0, track.getOrderPos());
        }
    }

    @Test
    public void mixerSetsVolumeMuteAndSoloOfPatterns() throws Exception {
        // Add gives the track a second pattern, so mixer rows 0 and 1 both exist before mixer mode
        // is turned on.
        try (AppHost host = AppHost.startNew()) {
            View song = screen(host, "song");
            Sequencer seq = sequencer(song);
            Track track = host.track();
            song.findViewById(R.id.add).performClick();
            song.findViewById(R.id.mixer).performClick();
            assertTrue(seq.getMixerMode());
            // seekX rounds to a whole pixel, so the volume read back is allowed to be 2 away from
            // 40.
            Touch.tap(seq, Touch.seekX(seq, 40), Touch.channelY(seq, 1));
            assertEquals(40, track.getPatternVolume(1), 2);
            // A tap on slot 2 of row 0 sets state 2. Two taps on slot 1 of row 1 set state 1 and
            // then back to 0, so that button toggles.
            Touch.tap(seq, Touch.buttonX(seq, 2), Touch.channelY(seq, 0));
            assertEquals(2, track.getPatternState(0));
            Touch.tap(seq, Touch.buttonX(seq, 1), Touch.channelY(seq, 1));
            assertEquals(1, track.getPatternState(1));
            Touch.tap(seq, Touch.buttonX(seq, 1), Touch.channelY(seq, 1));
            assertEquals(0, track.getPatternState(1));
            // Back leaves mixer mode first instead of leaving the screen.
            host.main.get().onBackPressed();
            assertFalse(seq.getMixerMode());
        }
    }

    @Test
    public void patternMenuEditsThePatterns() throws Exception {
        try (AppHost host = AppHost.startNew()) {
            View song = screen(host, "song");
            Sequencer seq = sequencer(song);
            Track track = host.track();
            song.findViewById(R.id.add).performClick();
            assertEquals(2, track.getPatternCount());
            // An order cell for pattern 1 at step 2 lets the move below show that the cell travels
            // with its pattern.
            track.setOrder(1, 2, 1);

            // A long press on the name column of row 1 opens the drawer with the pattern's menu
            // for that row.
            Touch.longPress(seq, Touch.nameX(seq), Touch.channelY(seq, 1));
            menu(song, 4);                                   // rename
            AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) rename.findViewById(R.id.name)).setText("Drums");
            press(rename, DialogInterface.BUTTON_POSITIVE);
            assertEquals("Drums", track.getPatternName(1));
            // The sequencer's own name cache is refreshed as well as the model.
            assertEquals("Drums", ((com.norvavik.dalratix.ui.SongSequencer) seq).getPatternName(1));

            Touch.longPress(seq, Touch.nameX(seq), Touch.channelY(seq, 1));
            // Moving up swaps pattern 1 to index 0, carrying both its name and its order cell at
            // step 2.
            menu(song, 0);                                   // up
            assertEquals("Drums", track.getPatternName(0));
            assertEquals(1, track.getOrder(0, 2));
            Touch.longPress(seq, Touch.nameX(seq), Touch.channelY(seq, 0));
            // The clone is appended at index 2, after the two existing patterns.
            menu(song, 2);                                   // clone
            assertEquals("Drums", track.getPatternName(2));
            Touch.longPress(seq, Touch.nameX(seq), Touch.channelY(seq, 0));
            // After clearing, no order cell is left, so the maximum order reads 0.
            menu(song, 3);                                   // clear the sequence
            assertEquals(0, track.getMaxOrder());
            Touch.longPress(seq, Touch.nameX(seq), Touch.channelY(seq, 2));
            menu(song, 1);                                   // down: the last stays last
            assertEquals("Drums", track.getPatternName(2));
            // Three removals on row 0 against three patterns leave one, so the last pattern is
            // never removed.
            for (int i = 0; i < 3; i++) {
                Touch.longPress(seq, Touch.nameX(seq), Touch.channelY(seq, 0));
                menu(song, 5);                               // remove
            }
            assertEquals(1, track.getPatternCount());

            // A plain tap on a name, unlike a long press, switches to the pattern editor screen.
            Touch.tap(seq, Touch.nameX(seq), Touch.channelY(seq, 0));
            host.pump(100);
            assertTrue(screen(host, "pattern").isShown());
        }
    }

    @Test
    public void tempoDialogSetsTheTempo() throws Exception {
        try (AppHost host = AppHost.startNew()) {
            View song = screen(host, "song");
            // Clicking the tempo button opens a dialog, and 50 ms of pumping lets it show.
            song.findViewById(R.id.tempo).performClick();
            host.pump(50);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // Two plus clicks raise the new track's default tempo of 120 by one each, giving 122.
            dialog.findViewById(R.id.plus).performClick();
            dialog.findViewById(R.id.plus).performClick();
            assertEquals(122, host.track().getTempo());
            ((SeekBar) dialog.findViewById(R.id.seekBar)).setProgress(0);
            assertTrue(host.track().getTempo() < 122);
            // The button's label is only checked after the dialog closes, where it must match the
            // model's tempo.
            dialog.dismiss();
            host.pump(50);
            assertEquals(Integer.toString(host.track().getTempo()),
                    ((android.widget.Button) song.findViewById(R.id.tempo)).getText().toString());
        }
    }

    @Test
    public void moreMenuOpensItsScreens() throws Exception {
        try (AppHost host = AppHost.startNew()) {
            View song = screen(host, "song");
            // Discards the intro activity that the first start queues, so the following calls read
            // the menu's own intents.
            nextActivity(host);                              // the intro of the first start
            // The hardware menu key opens the same drawer as the more button.
            host.main.get().onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
            menu(song, 1);
            assertEquals(Intent.ACTION_CHOOSER, nextActivity(host).getAction());
            song.findViewById(R.id.more).performClick();
            menu(song, 3);
            Intent mail = nextActivity(host);
            assertEquals(Intent.ACTION_SEND, mail.getAction());
            assertEquals("DalraTix 2.7.10 feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
            song.findViewById(R.id.more).performClick();
            menu(song, 4);
            assertEquals(StoreActivity.class.getName(), nextActivity(host).getComponent().getClassName());

            // One note marks the track as modified, which makes new track ask about unsaved
            // changes before replacing it.
            host.track().setNote(0, 0, 0, true);
            song.findViewById(R.id.more).performClick();
            menu(song, 0);                                   // new track, with changes: asks
            AlertDialog unsaved = ShadowAlertDialog.getLatestAlertDialog();
            press(unsaved, DialogInterface.BUTTON_POSITIVE);
            // Confirming creates a new track in the background, and the wait of up to 5000 ms ends
            // once the new, unmodified track is in place.
            host.waitFor(() -> !host.track().isModified(), 5000);
            host.pump(100);
            AlertDialog tutorial = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(host.app.getString(R.string.tutorial_text),
                    shadowOf(tutorial).getMessage().toString());
            // Declining the tutorial turns off its stored option, so it is not offered on later
            // starts.
            press(tutorial, DialogInterface.BUTTON_NEGATIVE);
            assertFalse(Options.showTutorial.value());

            song.findViewById(R.id.more).performClick();
            menu(song, 2);
            host.pump(100);
            assertTrue(screen(host, "settings").isShown());
        }
    }

    @Test
    public void unsavedChangesShowTheBadgeAndBackAsksToQuit() throws Exception {
        try (AppHost host = AppHost.startNew()) {
            View song = screen(host, "song");
            // A freshly started track is unmodified, so the save badge starts hidden.
            assertEquals(View.INVISIBLE, song.findViewById(R.id.save_badge).getVisibility());
            host.track().setTempo(90);
            // The badge is only expected within 1100 ms of pumping after the change, not at once.
            host.pump(1100);
            assertEquals(View.VISIBLE, song.findViewById(R.id.save_badge).getVisibility());
            host.main.get().onBackPressed();
            AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(host.app.getString(R.string.quit_message), shadowOf(quit).getMessage().toString());
            // Back with unsaved changes shows the quit question and keeps the activity open.
            assertFalse(host.main.get().isFinishing());
            // The neutral button leads to the save screen instead of quitting.
            press(quit, DialogInterface.BUTTON_NEUTRAL);
            host.pump(100);
            assertTrue(screen(host, "save").isShown());
        }
    }
}
