package com.norvavik.dalratix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.norvavik.dalratix.fragments.SequencerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherInstallsAndOpensTheSongScreen() throws Exception {
        try (AppHost host = AppHost.launch()) {
            List<String> texts = AppHost.texts(host.loading.get());
            assertTrue(texts.toString(), texts.contains("DalraTix 2.7.10"));
            assertTrue(texts.toString(), texts.contains("Installing 100%"));
            Intent next = shadowOf(host.loading.get()).peekNextStartedActivity();
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
            assertTrue(host.loading.get().isFinishing());
            assertTrue(new File(StorageUtils.getSongDir(host.app)).isDirectory());

            MainActivity main = host.openMain();
            assertNotNull(main.getSupportFragmentManager().findFragmentByTag("song"));
            assertTrue(main.getSupportFragmentManager().findFragmentByTag("song") instanceof SequencerFragment);
            assertEquals(1, host.track().getPatternCount());
        }
    }
}
