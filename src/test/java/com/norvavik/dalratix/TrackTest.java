/*
 * Checks the song model's rules directly on a Track, without screens or the service. Before each
 * test, newTrack resets the track to one empty 4/4 pattern at tempo 120. The tests then cover
 * notes and pitches, shifting and transposing, copy and paste, order cells, pattern moves, samples
 * and failed file operations, reading each result back through getters. Indices outside the model
 * read as empty and are ignored.
 */
package com.norvavik.dalratix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules of the song model that the screens rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    /**
     * JUnit makes a new test instance for each test, and the reset before each test starts it from
     * a new track.
     */
    private final Track track = new Track();

    @Before
    public void newTrack() {
        track.createNewTrack();
    }

    @Test
    public void newTrackHasOnePatternOfFourByFourAndIsUnmodified() {
        // getPatternMeasure writes its two values into the given array instead of returning them.
        int[] measure = new int[2];
        track.getPatternMeasure(0, measure);
        assertArrayEquals(new int[]{4, 4}, measure);
        assertEquals(1, track.getPatternCount());
        assertEquals(120, track.getTempo());
        assertEquals(0, track.getMaxOrder());
        assertFalse(track.isModified());
        // The first edit marks the track as modified.
        track.setNote(0, 0, 3, true);
        assertTrue(track.isModified());
    }

    @Test
    public void notesArePitchPlusOneAndSettingAPitchTwiceClearsIt() {
        // A note set without a pitch stores pitch 60, which reads back as 61.
        track.setNote(0, 2, 5, true);
        assertEquals(61, track.getNote(0, 2, 5));
        track.setVelocity(0, 2, 5, 0.75f);
        assertEquals(0.75f, track.getNoteVolume(0, 2, 5), 1e-6);
        track.setPitch(0, 2, 5, 64);
        assertEquals(65, track.getNote(0, 2, 5));
        // Setting the pitch the note already has clears the note, so the second call leaves 0.
        track.setPitch(0, 2, 5, 64);
        assertEquals(0, track.getNote(0, 2, 5));
        // steps past the pattern's end and bad indices read as empty and are ignored
        track.setNote(0, 2, 16, true);
        assertEquals(0, track.getNote(0, 2, 16));
        track.setNote(5, 9, 0, true);
        assertEquals(0, track.getNote(5, 9, 0));
        assertEquals("", track.getPatternName(7));
    }

    @Test
    public void shiftRotatesAndTransposeStaysInThePianoRoll() {
        track.setNote(0, 0, 15, true);
        track.setNote(0, 1, 0, true);
        // Shifting channel 0 by 2 wraps step 15 to step 1 and leaves channel 1 untouched. A
        // channel of -1 then shifts every channel back by one. That moves step 1 to 0 and wraps
        // channel 1's step 0 to 15.
        track.shift(0, 0, 2);
        assertEquals(61, track.getNote(0, 0, 1));
        assertEquals(61, track.getNote(0, 1, 0));
        track.shift(0, -1, -1);
        assertEquals(61, track.getNote(0, 0, 0));
        assertEquals(61, track.getNote(0, 1, 15));
        track.transpose(0, 0, 4);
        assertEquals(65, track.getNote(0, 0, 0));
        // Adding 60 to note 65 would give 125, but the result stops at 96, the top of the piano
        // roll.
        track.transpose(0, 0, 60);
        assertEquals(96, track.getNote(0, 0, 0));
    }

    @Test
    public void pasteTakesAChannelOrTheWholePattern() {
        track.setNote(0, 3, 2, true);
        track.copy(0, 3);
        // A single copied channel can be pasted into another channel.
        track.paste(0, 5);
        assertEquals(61, track.getNote(0, 5, 2));
        track.paste(0, -1);                       // one channel does not fill a pattern
        assertEquals(0, track.getNote(0, 0, 2));
        int pid = track.createPattern();
        // A channel of -1 copies the whole pattern, which pastes every channel into the new
        // pattern.
        track.copy(0, -1);
        track.paste(pid, -1);
        assertEquals(61, track.getNote(pid, 3, 2));
        assertEquals(61, track.getNote(pid, 5, 2));
        // Clearing one channel leaves the others.
        track.clear(pid, 3);
        assertEquals(0, track.getNote(pid, 3, 2));
        assertEquals(61, track.getNote(pid, 5, 2));
    }

    @Test
    public void orderCellsMakeInstancesThatACutOrANewBeginEnds() {
        track.setPatternMeasure(0, 4, 4);
        // With a 4/4 pattern, the cell at step 2 yields types 1, 2, 2, 3 on steps 2 to 5 and 0
        // elsewhere. That gives a maximum order of 2 + 4 = 6.
        track.setOrder(0, 2, 1);
        int[] types = new int[7];
        for (int i = 0; i < 7; i++) types[i] = track.getOrderType(0, i);
        assertArrayEquals(new int[]{0, 0, 1, 2, 2, 3, 0}, types);
        assertEquals(6, track.getMaxOrder());
        // A new cell at step 4 ends the first instance early, at step 3, with type 4 there and no
        // type after it. The maximum order drops to 5.
        track.setOrder(0, 4, 2);
        for (int i = 0; i < 7; i++) types[i] = track.getOrderType(0, i);
        assertArrayEquals(new int[]{0, 0, 1, 2, 4, 0, 0}, types);
        assertEquals(5, track.getMaxOrder());
        track.setOrder(0, 4, 0);
        track.setOrder(0, 2, 0);
        assertEquals(0, track.getMaxOrder());
    }

    @Test
    public void patternsMoveCloneAndTheLastOneStays() {
        track.setPatternName(0, "A");
        track.createPattern();
        track.setPatternName(1, "B");
        track.setOrder(1, 3, 1);
        // Moving pattern 1 up swaps it to index 0 together with its order cell.
        track.movePattern(1, -1);
        assertEquals("B", track.getPatternName(0));
        assertEquals(1, track.getOrder(0, 3));
        // Moving the first pattern up changes nothing.
        track.movePattern(0, -1);
        assertEquals("B", track.getPatternName(0));
        track.clonePattern(0);
        assertEquals("B", track.getPatternName(2));
        // A clone takes the name but not the order cells.
        assertEquals(0, track.getOrder(2, 3));
        track.removePattern(0);
        track.removePattern(0);
        track.removePattern(0);
        assertEquals(1, track.getPatternCount());
        assertEquals("B", track.getPatternName(0));
    }

    @Test
    public void loadingAMissingOrForeignFileFails() throws Exception {
        String cache = dir.getRoot().getPath() + "/cache/";
        track.setNote(0, 0, 0, true);
        // A missing file fails with a negative code other than -2 and leaves the current track
        // unchanged.
        assertTrue(track.loadTrack(dir.getRoot().getPath() + "/none.groove", cache) < 0
                && track.loadTrack(dir.getRoot().getPath() + "/none.groove", cache) != -2);
        assertEquals(61, track.getNote(0, 0, 0));                  // the service makes the new track
        String foreign = Sounds.tone(dir.getRoot(), "x.groove", 440, 0.01).getPath();
        // A file that is not a song fails with -2 and resets the model to one empty pattern.
        assertEquals(-2, track.loadTrack(foreign, cache));
        assertEquals(0, track.getNote(0, 0, 0));
        assertEquals(1, track.getPatternCount());
        // A save into a folder that does not exist fails with a negative code.
        assertTrue(track.saveTrack(dir.getRoot().getPath() + "/no/such/dir/x.groove", 0) < 0);
        assertTrue(track.saveTrack(dir.getRoot().getPath() + "/empty.wav", 1) < 0);   // nothing to export
    }

    @Test
    public void deletingASampleShiftsTheIdsOfTheChannels() throws Exception {
        for (String name : new String[]{"a.wav", "b.wav", "c.wav"}) {
            String path = Sounds.tone(dir.getRoot(), name, 440, 0.02).getPath();
            assertTrue(track.isSampleSupported(path));
            track.addSample(path, name, -1);
        }
        // Channel 0 uses sample 0 and channel 1 uses sample 2.
        track.setChannelSampleId(0, 0, 0);
        track.setChannelSampleId(0, 1, 2);
        // Deleting sample 0 unbinds channel 0 and moves c.wav down to id 1. Channel 1 still names
        // c.wav.
        track.deleteSample(0);
        assertEquals(2, track.getSampleCount());
        assertEquals("", track.getChannelName(0, 0));
        assertEquals("c.wav", track.getChannelName(0, 1));
        assertEquals(1, track.getSampleByName("c.wav"));
        assertEquals(-1, track.getSampleByName("a.wav"));
        String replacement = Sounds.tone(dir.getRoot(), "d.wav", 220, 0.02).getPath();
        // Passing an existing id replaces that sample and returns the id, so channels bound to it
        // show the new name.
        assertEquals(1, track.addSample(replacement, "d.wav", 1));
        assertEquals("d.wav", track.getChannelName(0, 1));
        track.setChannelSampleId(0, 1, -1);                  // a failed add binds nothing
        assertEquals("d.wav", track.getChannelName(0, 1));
        // An empty file is not a supported sample.
        assertFalse(track.isSampleSupported(dir.newFile("empty.wav").getPath()));
    }
}
