/*
 * Checks the app's first start and an interrupted start. The loading activity installs the song
 * folder and the bundled samples and then starts MainActivity. MainActivity opens the bundled
 * song, which both plays and exports with sound. A song still shows when its load finishes while
 * the activity is stopped.
 */
package com.norvavik.dalratix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

import com.norvavik.dalratix.fragments.SequencerFragment;
import com.norvavik.dalratix.services.MainService;
import com.norvavik.dalratix.services.JavaAudioPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherInstallsAndOpensTheSongScreen() throws Exception {
        try (AppHost host = AppHost.launch()) {
            List<String> texts = AppHost.texts(host.loading.get());
            // The loading screen's texts are checked after launch returns, so installing has
            // reached 100%.
            assertTrue(texts.toString(), texts.contains("DalraTix 2.7.10"));
            assertTrue(texts.toString(), texts.contains("Installing 100%"));
            // Peeking leaves the intent queued, unlike getNextStartedActivity.
            Intent next = shadowOf(host.loading.get()).peekNextStartedActivity();
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
            assertTrue(host.loading.get().isFinishing());
            assertTrue(new File(StorageUtils.getSongDir(host.app)).isDirectory());

            File samples = new File(StorageUtils.getSamplesDir(host.app));
            // Each bundled sample folder must hold at least one file.
            for (String folder : new String[]{"808", "909", "Linn", "DSynth/bass", "DSynth/fx", "DSynth/synth"}) {
                assertTrue(folder, new File(samples, folder).list().length > 0);
            }

            // the first start opens the bundled song, which plays
            MainActivity main = host.openMain();
            assertTrue(main.getSupportFragmentManager().findFragmentByTag("song") instanceof SequencerFragment);
            assertEquals("yeah", main.getTrackTitle());
            assertEquals(2, host.track().getPatternCount());
            assertEquals(16, host.track().getMaxOrder());
            host.track().playList();
            // The buffer holds one second of stereo, 88200 shorts. Each nativeProcess fills 512
            // shorts, which is 256 frames. The 44100 / 256 = 172 chunks copy 88064 shorts, leaving
            // the last 136 at zero. That gap is why the peak is checked over frames 0 to 44100.
            short[] mix = new short[2 * 44100];
            short[] chunk = new short[512];
            JavaAudioPlayer player = new JavaAudioPlayer();
            for (int i = 0; i < 44100 / 256; i++) {
                player.nativeProcess(chunk);
                System.arraycopy(chunk, 0, mix, 512 * i, 512);
            }
            assertTrue(Sounds.peak(mix, 0, 44100) > 5000);
            // Exports the song as a WAV file with format 1 and checks its whole data for sound.
            short[] export = Sounds.wavData(TrackFileTest.save(host, "yeah", 1, ".wav"));
            assertTrue(Sounds.peak(export, 0, export.length / 2) > 5000);
        }
    }

    @Test
    public void aTrackThatLoadsWhileTheAppIsAwayShowsOnReturn() throws Exception {
        try (AppHost host = AppHost.launch()) {
            // Takes the intent that loading would start and builds the service and activity by
            // hand, so their order can be chosen.
            Intent intent = shadowOf(host.loading.get()).getNextStartedActivity();
            host.service = Robolectric.buildService(MainService.class);
            // Registers the service's binder so that the activity's bindService connects to this
            // service instance.
            shadowOf(host.app).setComponentNameAndServiceForBindService(
                    new ComponentName(host.app, MainService.class), host.service.get().onBind(intent));
            host.main = Robolectric.buildActivity(MainActivity.class, intent).setup();
            host.main.pause().stop();                         // the user leaves before the song is in
            // The service is created only after the activity has stopped, so the track finishes
            // loading while the activity is away.
            host.service.create();
            host.waitFor(() -> "yeah".equals(host.main.get().getTrackTitle()), 20000);
            // On return the progress view must be gone and the song screen present, although the
            // load ended while the activity was stopped.
            host.main.start().resume();
            assertEquals(View.GONE, host.main.get().findViewById(R.id.progress).getVisibility());
            assertTrue(host.main.get().getSupportFragmentManager().findFragmentByTag("song") instanceof SequencerFragment);
        }
    }
}
