/*
 * Covers the screens outside the editor: settings, the intro, the store, the about screen and the
 * push registration broadcast. openSettings reaches settings through the song screen's more menu.
 * play starts playback from the song screen and checks the service. leaveTrackListWhilePlaying
 * checks that playback survives a trip to the track list and back, then stops it. Tests that
 * restart reassign their AppHost, so they close whichever host is current in a finally block
 * instead of a try-with-resources.
 */
package com.norvavik.dalratix;

import static com.norvavik.dalratix.SongScreenTest.menu;
import static com.norvavik.dalratix.SongScreenTest.nextActivity;
import static com.norvavik.dalratix.SongScreenTest.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.norvavik.dalratix.api.Options;
import com.norvavik.dalratix.model.Purchase;
import com.norvavik.dalratix.services.MainService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Collections;

/**
 * Settings, the store, the intro, the about screen and the push receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

    static View openSettings(AppHost host) {
        View song = screen(host, "song");
        song.findViewById(R.id.more).performClick();
        // Item 2 of the more menu opens the settings page.
        menu(song, 2);
        host.pump(100);
        return screen(host, "settings");
    }

    static void play(AppHost host) {
        screen(host, "song").findViewById(R.id.play).performClick();
        // The pump gives the service time to start before isPlaying is checked.
        host.pump(300);
        assertTrue(host.service.get().isPlaying());
    }

    /** Leaving the track list may show an ad; with none loaded the song plays on. */
    private static void leaveTrackListWhilePlaying(AppHost host) {
        play(host);
        host.main.get().openTrackList();
        host.pump(100);
        host.main.get().onBackPressed();
        host.pump(100);
        assertTrue(host.service.get().isPlaying());
        // Stopping leaves the service idle for the next step of the calling test.
        host.service.get().stop();
    }

    @Test
    public void settingsTakeEffectAfterARestart() throws Exception {
        AppHost host = AppHost.start();
        View settings = openSettings(host);
        assertEquals(Utils.getVersion(), ((TextView) settings.findViewById(R.id.opt_version)).getText().toString());
        settings.findViewById(R.id.opt_help).performClick();
        assertEquals(host.app.getString(R.string.gm_tutorials), nextActivity(host).getDataString());
        // Each click toggles a switch from its default. After the restart the checks expect a new
        // untitled track, no keep-screen-on flag, playback that ends by itself, and a stop when
        // the screen goes off.
        for (int id : new int[]{R.id.opt_load_track, R.id.opt_screen_wake, R.id.opt_stop_playing, R.id.opt_playonce}) {
            settings.findViewById(id).performClick();
        }
        host = host.restart();
        try {
            // a new track instead of the last one, without its name
            assertEquals("untitled", host.main.get().getTrackTitle());
            assertEquals(0, host.track().getSampleCount());
            assertEquals(1, host.track().getPatternCount());
            assertEquals(0, host.main.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // a song of one pattern of 4 beats at 240 a minute: it plays once, for a second
            Track track = host.track();
            // At 240 beats a minute the 4-beat pattern lasts one second, well inside the 4000 ms
            // wait for playback to end.
            track.setTempo(240);
            track.setOrder(0, 0, 1);
            play(host);
            assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
            // A final copy, because a lambda can only capture effectively final locals and host is
            // reassigned.
            AppHost restarted = host;
            host.waitFor(() -> !restarted.service.get().isPlaying(), 4000);
            assertFalse(host.service.get().isPlaying());

            play(host);
            // A screen-off broadcast must stop playback and set the play button back to the play
            // icon.
            host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
            host.pump(100);
            assertFalse(host.service.get().isPlaying());
            ImageView icon = screen(host, "song").findViewById(R.id.play);
            assertEquals(R.drawable.ic_menu_play, shadowOf(icon.getDrawable()).getCreatedFromResId());
        } finally {
            host.close();
        }
    }

    @Test
    public void introShowsItsPagesOnce() throws Exception {
        AppHost host = AppHost.start();
        Intent intro = nextActivity(host);
        assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());
        ActivityController<IntroActivity> screen = AppHost.open(IntroActivity.class, intro);
        ViewPager pages = screen.get().findViewById(R.id.intro_pager);
        String[] titles = new String[3];
        for (int i = 0; i < 3; i++) {
            // Each of the three pages is shown without animation and pumped before its texts are
            // collected.
            pages.setCurrentItem(i, false);
            host.pump(50);
            titles[i] = AppHost.texts(pages).toString();
        }
        assertTrue(titles[0], titles[0].contains("Welcome"));
        assertTrue(titles[1], titles[1].contains("new"));
        assertTrue(titles[2], titles[2].contains("UPGRADE"));
        screen.get().findViewById(R.id.intro_done).performClick();
        assertTrue(screen.get().isFinishing());
        // The intro's result is delivered to the main activity by hand, which must clear
        // launchIntro so that a restart does not show the intro again.
        shadowOf(host.main.get()).receiveResult(intro, Activity.RESULT_OK, null);
        assertFalse(Options.launchIntro.value());
        host = host.restart();
        try {
            Intent next = nextActivity(host);
            // After the restart either no activity was started or it was not the intro.
            assertTrue(next == null || !next.getComponent().getClassName().equals(IntroActivity.class.getName()));
        } finally {
            host.close();
        }
    }

    /**
     * With no billing connection the store reports itself unavailable and disables buying.
     * Playback survives the track list both unpaid and paid, and only a saved FULL_VERSION
     * purchase lets distortion be added and the store show it as owned.
     */
    @Test
    public void storeStaysUnpaidAndOnlyAPurchaseOpensTheGates() throws Exception {
        try (AppHost host = AppHost.start()) {
            Store store = MainApplication.get(host.app).getStore();
            ActivityController<StoreActivity> shop = AppHost.open(StoreActivity.class, new Intent(host.app, StoreActivity.class));
            host.pump(300);
            assertEquals(host.app.getString(R.string.store_unavailable),
                    ((TextView) shop.get().findViewById(R.id.store_status)).getText().toString());
            assertFalse(shop.get().findViewById(R.id.buy_full).isEnabled());
            shop.pause().stop().destroy();
            assertFalse(store.isFullPurchased());
            assertFalse(store.isMidiPurchased());

            // unpaid, with no ad loaded: leaving the track list asks for one and the song plays on
            leaveTrackListWhilePlaying(host);

            store.save(Collections.singletonList(new Purchase(Store.FULL_VERSION, "o", host.app.getPackageName(), 1L, "t")));
            leaveTrackListWhilePlaying(host);

            PatternFxActivity fx = AppHost.open(PatternFxActivity.class, new Intent(host.app, PatternFxActivity.class)).get();
            EffectsTest.add(fx, 3);                           // distortion, no longer locked
            // The added distortion must be the last effect of pattern 0.
            assertEquals(3, host.track().getFxType(0, host.track().getFxCount(0) - 1));

            ActivityController<StoreActivity> owned = AppHost.open(StoreActivity.class, new Intent(host.app, StoreActivity.class));
            assertEquals(host.app.getString(R.string.store_owned),
                    ((Button) owned.get().findViewById(R.id.buy_full)).getText().toString());
        }
    }

    /**
     * Converting billing purchases keeps the completed one: the entry in the other purchaseState
     * does not count as the MIDI purchase. A later save adds to what is stored rather than
     * replacing it, and a new Store over the same app reads both back.
     */
    @Test
    public void storeKeepsEveryCompletedPurchase() throws Exception {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        com.android.billingclient.api.Purchase full = new com.android.billingclient.api.Purchase(
                "{\"productId\":\"full_version\",\"purchaseState\":0,\"purchaseToken\":\"a\",\"purchaseTime\":5}", "");
        com.android.billingclient.api.Purchase pending = new com.android.billingclient.api.Purchase(
                "{\"productId\":\"midi_export\",\"purchaseState\":4,\"purchaseToken\":\"b\",\"purchaseTime\":6}", "");
        Store store = new Store(app);
        store.save(StoreUtils.convert(java.util.Arrays.asList(full, pending)));
        assertTrue(store.isFullPurchased());
        assertFalse(store.isMidiPurchased());
        store.save(Collections.singletonList(new Purchase(Store.MIDI_EXPORT, "o", "p", 7L, "c")));
        Store reopened = new Store(app);
        assertTrue(reopened.isFullPurchased());
        assertTrue(reopened.isMidiPurchased());
    }

    @Test
    public void aboutOpensItsLinks() {
        ActivityController<AboutActivity> about = AppHost.open(AboutActivity.class,
                new Intent(org.robolectric.RuntimeEnvironment.getApplication(), AboutActivity.class));
        about.get().findViewById(R.id.dash_fb).performClick();
        assertEquals("http://facebook.com/sampleapp", shadowOf(about.get()).getNextStartedActivity().getDataString());
        about.get().findViewById(R.id.dash_rss).performClick();
        assertEquals("http://blog.sampleapp.example", shadowOf(about.get()).getNextStartedActivity().getDataString());
        about.get().findViewById(R.id.dash_tw).performClick();
        assertEquals("http://twitter.com/sampleapp", shadowOf(about.get()).getNextStartedActivity().getDataString());
    }

    @Test
    public void pushRegistrationReachesTheService() throws Exception {
        // The registration broadcast must be forwarded to MainService with its registration_id
        // extra.
        try (AppHost host = AppHost.start()) {
            Intent registration = new Intent("com.google.android.c2dm.intent.REGISTRATION")
                    .setPackage(host.app.getPackageName()).putExtra("registration_id", "id-1");
            host.app.sendBroadcast(registration);
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            Intent started;
            // Other services started meanwhile are skipped by draining the queue until one carries
            // the same action; if none does, the loop ends with an exception.
            do {
                started = shadowOf(host.app).getNextStartedService();
            } while (!registration.getAction().equals(started.getAction()));
            assertEquals(MainService.class.getName(), started.getComponent().getClassName());
            assertEquals("id-1", started.getStringExtra("registration_id"));
            host.service.get().onStartCommand(started, 0, 99);  // the service takes it
        }
    }
}
