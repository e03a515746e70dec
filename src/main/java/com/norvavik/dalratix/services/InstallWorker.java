/*
 * Background work task that installs bundled assets into app storage and reports percent progress
 * through WorkManager progress data under the PROGRESS key. doWork runs StorageUtils.initDirs and
 * copies the songs asset folder. It then sets a default last track if none is stored and copies
 * each sample folder, which raises progress from 10 to 100.
 */
package com.norvavik.dalratix.services;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.norvavik.dalratix.StorageUtils;
import com.norvavik.dalratix.Utils;
import com.norvavik.dalratix.api.Options;
import com.norvavik.utils.Log;

import java.util.Arrays;
import java.util.List;

public class InstallWorker extends Worker {

    public static final String PROGRESS = "progress";

    public InstallWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        setProgress(0);
    }

    private void copySamples(Context ctx, String dstBaseDir) {
        List<String> src = Arrays.asList(
                "samples/808",
                "samples/909",
                "samples/Linn",
                "samples/DSynth/bass",
                "samples/DSynth/fx",
                "samples/DSynth/synth",
                ""
        );

        int progress = 10;
        // The trailing empty entry counts in size but is skipped, so the step spreads 90 points
        // over the six real folders: 90 / 6 = 15, and 10 + 6 × 15 reaches 100.
        int step = 90 / (src.size() - 1);
        for (String srcPath : src) {
            if (srcPath.isEmpty()) continue;
            // The destination is the base path plus the asset path without its samples/ prefix, so
            // samples/DSynth/fx goes to dstBaseDir + DSynth/fx; dstBaseDir must end in a separator
            // for folders to land inside it.
            String name = srcPath.replace("samples/", "");
            Log.d("-- copy ", name);
            String dstPath = dstBaseDir + name;
            Utils.copyFiles(ctx.getAssets(), srcPath, dstPath);
            progress += step;
            setProgress(progress);
        }
        Log.d("-- copy done.");
    }

    private void installAssets() {
        final Context ctx = getApplicationContext();

        StorageUtils.initDirs(ctx);
        final String songsDir = StorageUtils.getSongDir(ctx);
        Log.d("-- copy songs to ", songsDir);
        Utils.copyFiles(ctx.getAssets(), "songs", songsDir);
        setProgress(10);

        String trackName = Options.lastTrack.value();
        // When no last track is stored, the bundled yeah.groove song becomes the default and is
        // written to preferences, so an existing stored choice is never overwritten.
        if (trackName.isEmpty()) {
            trackName = StorageUtils.getSongFile(ctx, "yeah.groove");
            Options.lastTrack
                    .setValue(trackName)
                    .store(Options.getSharedPreferences(ctx));
        }

        final String samplesDir = StorageUtils.getSamplesDir(ctx);
        Log.d("-- copy samples... ", samplesDir);
        copySamples(ctx, samplesDir);
    }

    private void setProgress(final int value) {
        Data data = new Data.Builder()
                .putInt(PROGRESS, value)
                .build();
        setProgressAsync(data);
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.d("-- InstallWorker");
        installAssets();
        setProgress(100);
        return Result.success();
    }
}
