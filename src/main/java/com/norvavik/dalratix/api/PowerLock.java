/*
 * Wraps one partial wake lock named by the given tag, which keeps the CPU running for at most the
 * given timeout. acquire replaces any earlier lock with a fresh one, and release frees it if it is
 * still held.
 */
package com.norvavik.dalratix.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.PowerManager;

import com.norvavik.utils.Log;

public final class PowerLock {
    private PowerManager.WakeLock mWakeLock;
    private String mTag;

    public PowerLock(String tag) {
        mTag = tag;
    }

    @SuppressLint("Wakelock")
    public void acquire(Context context, long timeout) {
        // The earlier lock is released first so that each new acquire leaves only one lock held.
        if (mWakeLock != null) {
            mWakeLock.release();
        }
        Log.d("-- acquireWakeLock");
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, mTag);
                // Without reference counting, one release frees the lock however many times it was
                // acquired.
                mWakeLock.setReferenceCounted(false);
            }
            if (mWakeLock != null && !mWakeLock.isHeld()) {
                mWakeLock.acquire(timeout);
            }
        } catch (Exception x) {
            x.printStackTrace();
        }
    }

    public void release() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }
}
