/*
 * Drives the pattern editor and the piano roll through Robolectric. It taps sequencer views at
 * positions computed by Touch, clicks toolbar buttons and then reads the results back from the
 * Track. Each test starts a fresh AppHost and uses openPattern to bind two generated tones to
 * channels 0 and 1 and open pattern 0 from the song screen. The shared helpers screen, sequencer,
 * menu and press come from SongScreenTest. host.pump lets posted work and fragment transactions
 * run between a tap and the checks that depend on it, and two tests recreate the activity to check
 * that open dialogs do not survive it.
 */
package com.norvavik.dalratix;

import static com.norvavik.dalratix.SongScreenTest.menu;
import static com.norvavik.dalratix.SongScreenTest.press;
import static com.norvavik.dalratix.SongScreenTest.screen;
import static com.norvavik.dalratix.SongScreenTest.sequencer;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;

import com.norvavik.dalratix.ui.PitchSequencer;
import com.norvavik.dalratix.ui.Sequencer;
import com.norvavik.dalratix.ui.Touch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The pattern editor and the piano roll, driven through their views.
 */
@RunWith(RobolectricTestRunner.class)
public class PatternScreenTest {
    /**
     * JUnit makes a fresh folder before each test and deletes it afterwards, so the generated wav
     * files never outlive the test that wrote them.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** Starts the app with two samples on channels 0 and 1 and opens pattern 0. */
    private View openPattern(AppHost host) throws Exception {
        Track track = host.track();
        for (int c = 0; c < 2; c++) {
            String name = "s" + c + ".wav";
            // Writes one tone per channel, pitch 200 for channel 0 and 500 for channel 1, and
            // binds sample c to channel c of pattern 0, so both channels have a sample before the
            // editor opens.
            track.addSample(Sounds.tone(dir.getRoot(), name, 200 + 300 * c, 0.05).getPath(), name, -1);
            track.setChannelSampleId(0, c, c);
        }
        Sequencer song = sequencer(screen(host, "song"));
        // Tapping the name column of the song screen's first row opens the pattern editor; the
        // pump lets its fragment come up before the view is looked up.
        Touch.tap(song, Touch.nameX(song), Touch.channelY(song, 0));
        host.pump(100);
        return screen(host, "pattern");
    }

    @Test
    public void stepsVelocityAndGridEditThePattern() throws Exception {
        try (AppHost host = AppHost.startNew()) {
            View pattern = openPattern(host);
            Sequencer seq = sequencer(pattern);
            Track track = host.track();
            // Tapping an empty step of channel 1 fills it with note 61 at full volume, and a
            // second tap on the same cell empties it back to 0.
            Touch.tap(seq, Touch.stepX(seq, 2), Touch.channelY(seq, 1));
            assertEquals(61, track.getNote(0, 1, 2));
            assertEquals(1f, track.getNoteVolume(0, 1, 2), 1e-6);
            Touch.tap(seq, Touch.stepX(seq, 2), Touch.channelY(seq, 1));
            assertEquals(0, track.getNote(0, 1, 2));

            // With the velocity bar shown and set to 40, the next new step gets volume 0.4, so the
            // bar's progress maps to volume as a percentage.
            pattern.findViewById(R.id.velocity).performClick();
            SeekBar bar = pattern.findViewById(R.id.velocityBar);
            assertEquals(View.VISIBLE, bar.getVisibility());
            bar.setProgress(40);
            Touch.tap(seq, Touch.stepX(seq, 5), Touch.channelY(seq, 0));
            assertEquals(0.4f, track.getNoteVolume(0, 0, 5), 1e-6);

            // After one beat decrement and one step increment in the grid dialog, the measure
            // array for pattern 0 reads {3, 5}.
            pattern.findViewById(R.id.grid).performClick();
            host.pump(50);
            AlertDialog grid = (AlertDialog) ShadowDialog.getLatestDialog();
            grid.findViewById(R.id.beat_dec).performClick();
            grid.findViewById(R.id.step_inc).performClick();
            int[] measure = new int[2];
            track.getPatternMeasure(0, measure);
            assertArrayEquals(new int[]{3, 5}, measure);
            // a recreated editor closes the grid dialog that was open
            host.main.recreate();
            host.pump(100);
            // The fragment is looked up after the recreate so that its child manager, where the
            // grid dialog lived, is the new one; the extra pump lets any pending dismissal finish
            // first.
            androidx.fragment.app.Fragment editor =
                    host.main.get().getSupportFragmentManager().findFragmentByTag("pattern");
            host.pump(100);
            assertEquals(null, editor.getChildFragmentManager().findFragmentByTag("PatternGridDialog"));
        }
    }

    @Test
    public void mixerAndPanningSetTheChannels() throws Exception {
        try (AppHost host = AppHost.startNew()) {
            View pattern = openPattern(host);
            Sequencer seq = sequencer(pattern);
            Track track = host.track();
            // In mixer mode the same rows become controls: the seek area sets channel 1's volume
            // to about 30, and the buttons set the channel state, with button 2 giving state 2 on
            // channel 0 and button 1 giving state 1 on channel 1.
            pattern.findViewById(R.id.mixer).performClick();
            Touch.tap(seq, Touch.seekX(seq, 30), Touch.channelY(seq, 1));
            assertEquals(30, track.getChannelVolume(0, 1), 2);
            Touch.tap(seq, Touch.buttonX(seq, 2), Touch.channelY(seq, 0));
            assertEquals(2, track.getChannelState(0, 0));
            Touch.tap(seq, Touch.buttonX(seq, 1), Touch.channelY(seq, 1));
            assertEquals(1, track.getChannelState(0, 1));
            // In panning mode the seek area sets the pan, here 0.2 within 0.03, and button 1 puts
            // it back to the centre value 0.5.
            pattern.findViewById(R.id.panning).performClick();
            assertTrue(seq.getPanningMode());
            Touch.tap(seq, Touch.seekX(seq, 0.2f), Touch.channelY(seq, 1));
            assertEquals(0.2f, track.getChannelPan(0, 1), 0.03f);
            Touch.tap(seq, Touch.buttonX(seq, 1), Touch.channelY(seq, 1));
            assertEquals(0.5f, track.getChannelPan(0, 1), 1e-6);

            // back to the notes: the muted channel 0 is dimmed in its second beat too
            pattern.findViewById(R.id.panning).performClick();
            // Step 5 of channel 0, set to state 2 above, is compared with the same step of channel
            // 2, whose state was left alone, so the drawn pixels must differ.
            assertEquals(Sequencer.Mode.NOTE, seq.getMode());
            assertNotEquals(Touch.pixel(seq, Touch.stepX(seq, 5), Touch.channelY(seq, 2)),
                    Touch.pixel(seq, Touch.stepX(seq, 5), Touch.channelY(seq, 0)));
        }
    }

    @Test
    public void menusCopyPasteClearAndShift() throws Exception {
        try (AppHost host = AppHost.startNew()) {
            View pattern = openPattern(host);
            Sequencer seq = sequencer(pattern);
            Track track = host.track();
            // A note is set at step 1 of channel 0 directly on the track; the channel menu, opened
            // each time by a long press on the channel's name, then copies it, pastes it to
            // channel 3, shifts it and clears it.
            track.setNote(0, 0, 1, true);
            Touch.longPress(seq, Touch.nameX(seq), Touch.channelY(seq, 0));
            menu(pattern, 1);                                // copy channel 0
            Touch.longPress(seq, Touch.nameX(seq), Touch.channelY(seq, 3));
            menu(pattern, 2);                                // paste into channel 3
            assertEquals(61, track.getNote(0, 3, 1));
            Touch.longPress(seq, Touch.nameX(seq), Touch.channelY(seq, 3));
            // Two plus clicks in the shift dialog move channel 3's note from step 1 to step 3,
            // while the copy source at channel 0 step 1 stays put.
            menu(pattern, 4);                                // shift channel 3
            AlertDialog shift = (AlertDialog) ShadowDialog.getLatestDialog();
            shift.findViewById(R.id.plus).performClick();
            shift.findViewById(R.id.plus).performClick();
            press(shift, DialogInterface.BUTTON_POSITIVE);
            assertEquals(61, track.getNote(0, 3, 3));
            assertEquals(61, track.getNote(0, 0, 1));
            Touch.longPress(seq, Touch.nameX(seq), Touch.channelY(seq, 3));
            menu(pattern, 3);                                // clear channel 3
            assertEquals(0, track.getNote(0, 3, 3));

            // The more menu acts on the whole pattern: one minus click shifts channel 0's note
            // from step 1 to step 0, and clear then empties it.
            pattern.findViewById(R.id.more).performClick();
            menu(pattern, 3);                                // shift the whole pattern
            shift = (AlertDialog) ShadowDialog.getLatestDialog();
            shift.findViewById(R.id.minus).performClick();
            press(shift, DialogInterface.BUTTON_POSITIVE);
            assertEquals(61, track.getNote(0, 0, 0));
            pattern.findViewById(R.id.more).performClick();
            menu(pattern, 2);                                // clear the whole pattern
            assertEquals(0, track.getNote(0, 0, 0));

            // a recreated editor closes the shift dialog, whose range and listener are lost
            pattern.findViewById(R.id.more).performClick();
            menu(pattern, 3);
            // The shift dialog is left open across the recreate, and the check looks for it in the
            // activity's own fragment manager.
            host.main.recreate();
            host.pump(100);
            assertEquals(null, host.main.get().getSupportFragmentManager().findFragmentByTag("ShiftDialog"));
        }
    }

    @Test
    public void playShowsTheStepAndButtonsOpenSamplesAndEffects() throws Exception {
        try (AppHost host = AppHost.startNew()) {
            View pattern = openPattern(host);
            Sequencer seq = sequencer(pattern);
            Track track = host.track();
            // Play sets the track's play mode to 1. The step is sampled after a pump of 400 and
            // must be past 0 and change within the next 500, and stopping resets it to 0.
            pattern.findViewById(R.id.play).performClick();
            host.pump(400);
            assertEquals(1, track.getPlayMode());
            int step = track.getCurrentStep(0);
            host.pump(500);
            assertTrue(step + " -> " + track.getCurrentStep(0), track.getCurrentStep(0) != step && step > 0);
            pattern.findViewById(R.id.play).performClick();
            host.pump(100);
            assertEquals(0, track.getCurrentStep(0));

            pattern.findViewById(R.id.effects).performClick();
            // Other activities may have been started earlier, so started intents are taken off the
            // queue until the pattern effects one appears; its PID extra names pattern 0.
            Intent fx = shadowOf(host.main.get()).getNextStartedActivity();
            while (fx != null && !fx.getComponent().getClassName().equals(PatternFxActivity.class.getName())) {
                fx = shadowOf(host.main.get()).getNextStartedActivity();
            }
            assertEquals(0, fx.getIntExtra("com.dalratix.api.extra.PID", -1));

            // A tap in the left half of the name column opens the sample list for that channel.
            Touch.tap(seq, Touch.nameX(seq) / 2, Touch.channelY(seq, 1));
            host.pump(100);
            assertTrue(screen(host, "samples").isShown());
        }
    }

    @Test
    public void pianoRollSetsPitchesAuditionsTransposesAndShifts() throws Exception {
        try (AppHost host = AppHost.startNew()) {
            View pattern = openPattern(host);
            Sequencer seq = sequencer(pattern);
            Track track = host.track();
            // The piano key of channel 1 opens the piano roll for that channel; tapping the row of
            // note 62 at step 3 stores 63.
            Touch.tap(seq, Touch.pianoX(seq), Touch.channelY(seq, 1));
            host.pump(100);
            View pitch = screen(host, "pitch");
            PitchSequencer roll = (PitchSequencer) sequencer(pitch);
            Touch.tap(roll, Touch.stepX(roll, 3), Touch.noteY(roll, 62));
            assertEquals(63, track.getNote(0, 1, 3));
            // The ruler's colour is read two pixels above the bottom edge of the roll.
            assertEquals(0xFF872323, Touch.pixel(roll, Touch.stepX(roll, 0), roll.getHeight() - 2));   // the ruler

            // scrolled by half a row, the partly shown top row is the note above the next row
            int row = Touch.noteY(roll, 60) - Touch.noteY(roll, 61);
            Touch.dragRows(roll, Touch.stepX(roll, 2), Touch.noteY(roll, 60), 0.5f);
            Touch.tap(roll, Touch.stepX(roll, 6), 1);
            Touch.tap(roll, Touch.stepX(roll, 7), 1 + row);
            assertEquals(track.getNote(0, 1, 7) + 1, track.getNote(0, 1, 6));
            Touch.dragRows(roll, Touch.stepX(roll, 2), Touch.noteY(roll, 60), -0.5f);

            pitch.findViewById(R.id.velocity).performClick();
            ((SeekBar) pitch.findViewById(R.id.velocityBar)).setProgress(50);
            // With the velocity bar at 50, the note set at step 4 on the row of 60 gets volume
            // 0.5.
            Touch.tap(roll, Touch.stepX(roll, 4), Touch.noteY(roll, 60));
            assertEquals(0.5f, track.getNoteVolume(0, 1, 4), 1e-6);

            // Tapping a key in the name column auditions that note: the service plays while the
            // track's play mode stays 0.
            Touch.tap(roll, Touch.nameX(roll), Touch.noteY(roll, 60));
            host.pump(100);
            assertTrue(host.service.get().isPlaying());
            assertEquals(0, track.getPlayMode());

            pitch.findViewById(R.id.more).performClick();
            menu(pitch, 0);                                  // transpose up 3 from the first note
            AlertDialog transpose = (AlertDialog) ShadowDialog.getLatestDialog();
            // Three plus clicks raise the notes by 3: step 3 goes from 63 to 66, and step 4, set
            // on the row of 60, ends at 64.
            for (int i = 0; i < 3; i++) transpose.findViewById(R.id.plus).performClick();
            press(transpose, DialogInterface.BUTTON_POSITIVE);
            assertEquals(66, track.getNote(0, 1, 3));
            assertEquals(64, track.getNote(0, 1, 4));
            pitch.findViewById(R.id.more).performClick();
            menu(pitch, 1);
            AlertDialog shift = (AlertDialog) ShadowDialog.getLatestDialog();
            // One plus click in the shift dialog moves the notes one step right, so the 66 from
            // step 3 is now at step 4.
            shift.findViewById(R.id.plus).performClick();
            press(shift, DialogInterface.BUTTON_POSITIVE);
            assertEquals(66, track.getNote(0, 1, 4));

            // Mute sets channel 1's state to 2. The two back presses leave the roll and then the
            // editor for the song screen, and the notes keep their values.
            pitch.findViewById(R.id.mute).performClick();
            assertEquals(2, track.getChannelState(0, 1));
            host.main.get().onBackPressed();
            host.pump(100);
            host.main.get().onBackPressed();
            host.pump(100);
            assertTrue(screen(host, "song").isShown());
            assertEquals(66, track.getNote(0, 1, 4));

            Sequencer song = sequencer(screen(host, "song"));   // opened again, the editor draws
            Touch.tap(song, Touch.nameX(song), Touch.channelY(song, 0));
            host.pump(100);
            seq = sequencer(screen(host, "pattern"));
            // The frames calls let the editor and then the roll draw before the check that the
            // roll's mute button shows the stored state of channel 1.
            AppHost.frames(seq.getRootView(), 50);
            Touch.tap(seq, Touch.pianoX(seq), Touch.channelY(seq, 1));
            host.pump(100);
            AppHost.frames(seq.getRootView(), 50);
            assertTrue(screen(host, "pitch").findViewById(R.id.mute).isSelected());   // the channel is muted
        }
    }
}
