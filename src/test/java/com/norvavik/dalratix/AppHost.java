package com.norvavik.dalratix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.startup.AppInitializer;
import androidx.work.impl.WorkManagerImpl;

import com.norvavik.dalratix.api.Options;
import com.norvavik.dalratix.services.MainService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the app under Robolectric: starts the content providers as a process
 * start does, launches LoadingActivity, hands its started activity and the service's bind and
 * start commands on, and lets the main looper run alongside the app's threads.
 */
public class AppHost implements AutoCloseable {
    public final Application app = RuntimeEnvironment.getApplication();
    public ActivityController<LoadingActivity> loading;
    public ActivityController<MainActivity> main;
    public ServiceController<MainService> service;
    private int mStartId;
    private long mLastStep;

    /** Starts the app from its launcher and waits until the loading screen hands over. */
    public static AppHost launch() {
        resetOptions();
        return relaunch();
    }

    /** Quits the app and starts it again, as a new process that reads the saved options. */
    public AppHost restart() throws Exception {
        close();
        resetOptions();
        Options.load(app);
        AppHost host = relaunch();
        host.openMain();
        return host;
    }

    private static AppHost relaunch() {
        AppHost host = new AppHost();
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class,
                "com.norvavik.dalratix.androidx-startup");
        host.loading = Robolectric.buildActivity(LoadingActivity.class).setup();
        host.waitFor(() -> shadowOf(host.loading.get()).peekNextStartedActivity() != null, 20000);
        return host;
    }

    /** Launches the app and opens the main screen with its track loaded. */
    public static AppHost start() {
        AppHost host = launch();
        host.openMain();
        return host;
    }

    /** Starts the app, which opens the bundled song, and makes a new track as the user can. */
    public static AppHost startNew() {
        AppHost host = start();
        host.main.get().createTrack();
        host.waitFor(() -> host.track().getSampleCount() == 0 && host.track().getPatternCount() == 1, 5000);
        host.pump(100);
        android.app.AlertDialog tutorial = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        if (tutorial != null) {
            tutorial.getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();   // later
            host.pump(50);
        }
        return host;
    }

    public MainActivity openMain() {
        Intent intent = shadowOf(loading.get()).getNextStartedActivity();
        service = Robolectric.buildService(MainService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MainService.class), service.get().onBind(intent));
        main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        waitFor(() -> main.get().findViewById(R.id.progress).getVisibility() != View.VISIBLE, 20000);
        return main.get();
    }

    /** Starts an activity that the app asked for, as Android would. */
    public static <T extends Activity> ActivityController<T> open(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** Runs the main looper and the service commands for the given time. */
    public void pump(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            step();
        } while (System.currentTimeMillis() < end);
    }

    /** Runs until the condition holds; fails after the timeout. */
    public void waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            step();
        }
    }

    private void step() {
        if (service != null) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                service.get().onStartCommand(intent, 0, ++mStartId);
            }
        }
        // the main looper's clock keeps up with the real time that the app's threads live in
        long now = System.nanoTime();
        long elapsed = mLastStep == 0 ? 10 : Math.max(1, (now - mLastStep) / 1000000);
        mLastStep = now;
        ShadowLooper.idleMainLooper(elapsed, java.util.concurrent.TimeUnit.MILLISECONDS);
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws frames of the screen for the given time, as the display does, so animations end. */
    public static void frames(View root, long millis) {
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888);
        for (long t = 0; t < millis; t += 16) {
            ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS);
            root.draw(new android.graphics.Canvas(b));
        }
        b.recycle();
    }

    public Track track() {
        return MainApplication.get(app).getGmTrack();
    }

    /** The texts of the visible text views under a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) out.addAll(texts(group.getChildAt(i)));
        }
        return out;
    }

    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    @Override
    public void close() throws Exception {
        if (main != null) main.pause().stop().destroy();
        if (service != null) service.destroy();
        WorkManagerImpl current = WorkManagerImpl.getInstance();
        if (current != null) current.getWorkDatabase().close();
        WorkManagerImpl.setDelegate(null);
        Field d = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
        d.setAccessible(true);
        d.set(null, null);
        Field a = AppInitializer.class.getDeclaredField("sInstance");
        a.setAccessible(true);
        a.set(null, null);
    }

    /** The options are static and outlive a test's application: back to a first start. */
    static void resetOptions() {
        Options.ratingTime.setValue(0L);
        Options.lastTrack.setValue("");
        Options.lastPath.setValue("");
        Options.appFolder.setValue("");
        Options.sampleFolders.setValue("");
        Options.loadLastTrack.setValue(true);
        Options.screenWakeLock.setValue(true);
        Options.stopPlaying.setValue(false);
        Options.playOnce.setValue(false);
        Options.showTutorial.setValue(true);
        Options.launchIntro.setValue(true);
        Options.showImportTrackAlert.setValue(true);
        Options.showImportSamplesAlert.setValue(true);
    }
}
