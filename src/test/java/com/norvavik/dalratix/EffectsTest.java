/*
 * Drives the pattern effects screen under Robolectric and checks three things: what is set there
 * lands in the Track's effect parameters, changes the exported audio, and survives a save and
 * reload. openEffects reaches PatternFxActivity the way a user would, through the song and pattern
 * screens, then opens the captured intent itself. add, page and slide then act on that activity:
 * add picks a row from the add sheet, page finds the ViewPager child scrolled into view, and slide
 * taps a SliderView at a fraction of its track. slide needs a laid-out page, so the tests run
 * frames on the decor view before calling page and slide.
 */
package com.norvavik.dalratix;

import static com.norvavik.dalratix.SongScreenTest.screen;
import static com.norvavik.dalratix.SongScreenTest.sequencer;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioGroup;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dalratix.fx.widget.SliderView;
import com.google.android.material.tabs.TabLayout;
import com.norvavik.dalratix.services.MainService;
import com.norvavik.dalratix.ui.Sequencer;
import com.norvavik.dalratix.ui.Touch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/**
 * A pattern's effects, set through the effects screen and heard in the exports.
 */
@RunWith(RobolectricTestRunner.class)
public class EffectsTest {
    /**
     * A fresh folder for each test, removed afterwards, holds the generated tone files.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** Opens pattern 0 in the editor and its effects screen from there. */
    static ActivityController<PatternFxActivity> openEffects(AppHost host) {
        Sequencer song = sequencer(screen(host, "song"));
        // Tapping the name column of channel row 0 on the song screen is what opens pattern 0 in
        // the editor; the pump lets the resulting work run before the pattern screen is looked up.
        Touch.tap(song, Touch.nameX(song), Touch.channelY(song, 0));
        host.pump(100);
        screen(host, "pattern").findViewById(R.id.effects).performClick();
        Intent intent;
        do {
            // The effects button starts PatternFxActivity by intent, and Robolectric only records
            // started activities, so the queue is drained until that one turns up; if it never
            // does, getNextStartedActivity yields null and the test fails with an exception.
            intent = shadowOf(host.main.get()).getNextStartedActivity();
        } while (!intent.getComponent().getClassName().equals(PatternFxActivity.class.getName()));
        host.main.get().onBackPressed();
        host.pump(100);
        // The effects activity is built from the captured intent only after the main activity has
        // handled the back press and been pumped.
        return AppHost.open(PatternFxActivity.class, intent);
    }

    /** Picks an effect from the add sheet. */
    static void add(PatternFxActivity fx, int position) {
        fx.findViewById(R.id.fx_add).performClick();
        ShadowLooper.idleMainLooper();
        // The sheet is a dialog shown after idling the looper; its list is measured and laid out
        // by hand at 600 by 1200 pixels because findViewHolderForAdapterPosition only returns
        // holders for rows that are laid out, null for the rest, so the position must fall within
        // what fits.
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.fx_recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 1200);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // A second idle lets the row click take effect before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    /**
     * A ViewPager keeps neighbouring pages as children too, so the shown page is the child whose
     * left edge equals the pager's scroll; with pages 600 wide, a scrollX of 600 picks the second
     * page.
     */
    static View page(PatternFxActivity fx) {
        ViewPager pager = fx.findViewById(R.id.container);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (child.getLeft() == pager.getScrollX()) return child;
        }
        throw new AssertionError("no page");
    }

    /** Taps a slider at a fraction of its width. */
    static void slide(View page, int id, float fraction) {
        SliderView slider = page.findViewById(id);
        // x is measured inside the padding, so 0 is the left end of the track and 1 the right end;
        // a width of 500 with 20 padding on each side and fraction 0.25 gives 20 + 0.25 * 460 =
        // 135.
        float x = slider.getPaddingLeft() + fraction * (slider.getWidth() - slider.getPaddingLeft() - slider.getPaddingRight());
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point and time make a tap at the slider's vertical middle;
        // each event is recycled once dispatched.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(now, now, action, x, slider.getHeight() / 2f, 0);
            slider.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    static short[] export(AppHost host) throws Exception {
        // Saves the current song as a WAV through the TrackFileTest helper and returns its
        // samples, so mixes can be compared.
        return Sounds.wavData(TrackFileTest.save(host, "fx", 1, ".wav"));
    }

    @Test
    public void tremoloRateAndDepthAreSetApart() throws Exception {
        try (AppHost host = AppHost.startNew()) {
            // Recording a FULL_VERSION purchase first means no pick from the add sheet is diverted
            // to the store.
            MainApplication.get(host.app).getStore().save(java.util.Collections.singletonList(
                    new com.norvavik.dalratix.model.Purchase(Store.FULL_VERSION, "o", "p", 1L, "t")));
            PatternFxActivity fx = openEffects(host).get();
            add(fx, 8);
            // Runs 300 frames so the new effect's page is laid out before page and slide read its
            // geometry.
            AppHost.frames(fx.getWindow().getDecorView(), 300);
            slide(page(fx), R.id.fx_slider_freq, 0.9f);
            slide(page(fx), R.id.fx_slider_height, 0.2f);
            // The height slider was moved last, yet the frequency still reads 0.9, so each slider
            // writes its own parameter of effect 0 in pattern 0, within 0.02.
            assertEquals(0.2f, host.track().getFxParameter(0, 0, com.dalratix.fx.FxConst.Tremolo.HEIGHT), 0.02f);
            assertEquals(0.9f, host.track().getFxParameter(0, 0, com.dalratix.fx.FxConst.Tremolo.FREQ), 0.02f);
        }
    }

    @Test
    public void effectsAreSetKeptAndHeard() throws Exception {
        try (AppHost host = AppHost.startNew()) {
            Track track = host.track();
            // A 440 Hz tone of 0.2 s in channel 0 of pattern 0, with one note and the pattern
            // placed at order 0, gives the dry export every later mix is compared with.
            track.addSample(Sounds.tone(dir.getRoot(), "t.wav", 440, 0.2).getPath(), "t.wav", -1);
            track.setChannelSampleId(0, 0, 0);
            track.setNote(0, 0, 0, true);
            track.setOrder(0, 0, 1);
            short[] dry = export(host);

            ActivityController<PatternFxActivity> screen = openEffects(host);
            PatternFxActivity fx = screen.get();
            add(fx, 3);                                      // distortion is locked while unpaid
            assertEquals(StoreActivity.class.getName(), shadowOf(fx).getNextStartedActivity().getComponent().getClassName());
            // The locked pick only opens the store; no effect is added to pattern 0.
            assertEquals(0, track.getFxCount(0));

            add(fx, 1);                                      // filter
            add(fx, 7);                                      // gain
            assertEquals(2, track.getFxCount(0));
            // The gain is effect index 1, second in the chain, and the tab titles follow the chain
            // order.
            assertEquals(7, track.getFxType(0, 1));
            TabLayout tabs = fx.findViewById(R.id.tabs);
            assertEquals("Gain", tabs.getTabAt(1).getText().toString());
            AppHost.frames(fx.getWindow().getDecorView(), 300);
            slide(page(fx), R.id.fx_slider_gain, 0.25f);
            // Parameter 2 of effect 1 holds the gain slider's fraction.
            assertEquals(0.25f, track.getFxParameter(0, 1, 2), 0.02f);
            short[] quiet = export(host);
            // A gain at a quarter must bring the peak of the first half of the export below half
            // the dry peak.
            assertTrue(Sounds.peak(quiet, 0, quiet.length / 2) < Sounds.peak(dry, 0, dry.length / 2) / 2);

            tabs.getTabAt(0).select();
            AppHost.frames(fx.getWindow().getDecorView(), 300);
            ((RadioGroup) page(fx).findViewById(R.id.fx_filter_type)).check(R.id.fx_hpf);
            // Checking the hpf button on the filter's page sets its parameter 4 to 1, compared
            // after rounding.
            assertEquals(1, Math.round(track.getFxParameter(0, 0, 4)));
            // Removing the selected filter leaves the gain alone in the chain, now at index 0.
            shadowOf(fx).clickMenuItem(R.id.fx_action_remove);
            assertEquals(1, track.getFxCount(0));
            assertEquals(7, track.getFxType(0, 0));

            AppHost.frames(fx.getWindow().getDecorView(), 300);
            View gainPage = page(fx);                        // the next effect shows its own values
            assertEquals(0.25f, ((SliderView) gainPage.findViewById(R.id.fx_slider_gain)).getProgress(), 0.02f);
            ((SwitchCompat) gainPage.findViewById(R.id.fx_enabled)).setChecked(false);
            // With the gain switched off, the export must equal the dry one sample for sample.
            assertArrayEquals(dry, export(host));
            // The screen is torn down so that the later openEffects builds a new activity over the
            // reloaded track.
            screen.pause().stop().destroy();

            // The song is saved as .groove, the track cleared, and the file loaded through the
            // service; the wait ends once the one effect is back, and the reopened screen must
            // show the saved gain with its switch off.
            File song = TrackFileTest.save(host, "fx", 0, ".groove");
            track.createNewTrack();
            TrackFileTest.command(host, MainService.CMD_LOAD, song.getPath(), 0);
            host.waitFor(() -> track.getFxCount(0) == 1, 5000);
            PatternFxActivity reopened = openEffects(host).get();
            AppHost.frames(reopened.getWindow().getDecorView(), 300);
            View gain = page(reopened);
            assertEquals(0.25f, ((SliderView) gain.findViewById(R.id.fx_slider_gain)).getProgress(), 0.02f);
            assertTrue(!((SwitchCompat) gain.findViewById(R.id.fx_enabled)).isChecked());
        }
    }
}
