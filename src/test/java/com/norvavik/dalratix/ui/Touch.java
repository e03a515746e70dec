package com.norvavik.dalratix.ui;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

/**
 * A finger on a sequencer view: taps and long presses on its cells, names, ruler and mixer.
 * Positions are those of the first page.
 */
public class Touch {

    public static int stepX(Sequencer s, int step) {
        frame(s);
        return s.mChanWidth + (step - s.mStepOffset) * s.mStepWidth + s.mStepWidth / 2;
    }

    public static int channelY(Sequencer s, int channel) {
        return channel * s.mChanHeight - s.mChanOffset + s.mChanHeight / 2;
    }

    public static int nameX(Sequencer s) {
        frame(s);
        return s.mChanWidth / 2;
    }

    /** x of a channel's piano icon in the pattern editor. */
    public static int pianoX(Sequencer s) {
        frame(s);
        return s.mChanWidth - s.mStepWidth / 2;
    }

    /** y of a note's row in the piano roll. */
    public static int noteY(PitchSequencer s, int note) {
        frame(s);
        int top = s.mChanOffset / s.mChanHeight + PitchSequencer.NOTES_PER_OCTAVE * 2 / 3 - 1 + PitchSequencer.NOTE_MIN;
        return (top - note) * s.mChanHeight + s.mChanOffset % s.mChanHeight + s.mChanHeight / 2;
    }

    public static int rulerY(Sequencer s) {
        return s.mFooterBegin + s.mFooterHeight / 2;
    }

    /** x of the mixer's solo (1) or mute (2) button, or of the pan's centre (1). */
    public static int buttonX(Sequencer s, int slot) {
        frame(s);
        return s.buttonRect.centerX() + slot * s.buttonWidth;
    }

    /** x where the mixer's or the pan's seek bar shows a value. */
    public static int seekX(Sequencer s, float value) {
        frame(s);
        float start = s.mChanWidth + s.padding, end = s.getWidth() - s.padding - s.mChanWidth;
        return Math.round(start + (end - start) * (value - s.valueMin) / (s.valueMax - s.valueMin));
    }

    /** Draws the view as the screen's next frame would; the sequencer sizes its cells there. */
    public static void frame(Sequencer s) {
        draw(s).recycle();
    }

    private static android.graphics.Bitmap draw(Sequencer s) {
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(s.getWidth(), s.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888);
        s.draw(new android.graphics.Canvas(b));
        return b;
    }

    /** The colour that the view's next frame shows at a point. */
    public static int pixel(Sequencer s, int x, int y) {
        android.graphics.Bitmap b = draw(s);
        int color = b.getPixel(x, y);
        b.recycle();
        return color;
    }

    /** Drags the grid from a point by a part of a row. */
    public static void dragRows(Sequencer s, int x, int y, float rows) {
        int dy = Math.round(rows * s.mChanHeight);
        send(s, MotionEvent.ACTION_DOWN, x, y);
        send(s, MotionEvent.ACTION_MOVE, x, y + dy);
        send(s, MotionEvent.ACTION_UP, x, y + dy);
        ShadowLooper.idleMainLooper();
    }

    private static void send(Sequencer s, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        s.dispatchTouchEvent(e);
        e.recycle();
    }

    public static void tap(Sequencer s, int x, int y) {
        send(s, MotionEvent.ACTION_DOWN, x, y);
        send(s, MotionEvent.ACTION_UP, x, y);
        ShadowLooper.idleMainLooper();
    }

    public static void longPress(Sequencer s, int x, int y) {
        send(s, MotionEvent.ACTION_DOWN, x, y);
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, java.util.concurrent.TimeUnit.MILLISECONDS);
        send(s, MotionEvent.ACTION_UP, x, y);
        ShadowLooper.idleMainLooper();
    }
}
