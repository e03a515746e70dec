package com.norvavik.dalratix.api;

import com.norvavik.utils.Log;

/**
 * Usage events of the screens. They go to the log only.
 */
public class EasyTracker {
    public static void log(Object source, String category, String action) {
        Log.d("-- event ", category, " ", action);
    }
}
