/*
 * Puts the loading fragment on screen, gets the storage permission where the folders need it, and
 * starts the asset installation in that fragment. The fragment drives the order: it calls
 * startInitialize to begin and complete when done, which opens the main screen and closes this
 * one.
 */
package com.norvavik.dalratix;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.norvavik.dalratix.api.PermissionUtil;
import com.norvavik.dalratix.fragments.LoadingFragment;

/**
 * The launcher: shows the loading screen while InstallWorker installs the bundled songs and
 * samples, then opens the main screen.
 */
public class LoadingActivity extends FragmentActivity {
    private static final int REQUEST_STORAGE = 1;
    private LoadingFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a fresh start the fragment is added; after recreation the fragment manager has
        // restored it, so it is looked up instead of adding a second one.
        if (savedInstanceState == null) {
            mFragment = LoadingFragment.newInstance();
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, mFragment).commit();
        } else {
            mFragment = (LoadingFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        }
    }

    /**
     * Below API 29 the app folders are on shared storage, which needs the write permission.
     */
    public void startInitialize() {
        // The condition short-circuits: with SAF no permission is asked for; when request returns
        // false, installation waits for onRequestPermissionsResult.
        if (Utils.isSAF() || PermissionUtil.request(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_STORAGE)) {
            mFragment.installAssets();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A refusal starts nothing, so the loading screen stays up.
        if (requestCode == REQUEST_STORAGE && PermissionUtil.verify(grantResults)) {
            mFragment.installAssets();
        }
    }

    public void complete() {
        startActivity(new Intent(this, MainActivity.class));
        // Finishing drops the loading screen from the back stack, so back from the main screen
        // does not return to it.
        finish();
    }
}
