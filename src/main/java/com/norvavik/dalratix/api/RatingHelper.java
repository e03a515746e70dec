/*
 * Decides when a rating prompt may appear by keeping a target time in Options.ratingTime and
 * saving all options after each change.
 */
package com.norvavik.dalratix.api;

import android.content.Context;

public class RatingHelper {
    /**
     * One hour in milliseconds.
     */
    private static final int HOUR = 3600000;
    private final Context mContext;

    public RatingHelper(Context context) {
        mContext = context;
        // First use: 0 is replaced by now plus 48 hours.
        if (Options.ratingTime.value() == 0) {
            setRatingTime(System.currentTimeMillis() + (48 * HOUR));
        }
    }

    private void setRatingTime(long timestamp) {
        Options.ratingTime.setValue(timestamp);
        Options.save(mContext);
    }

    public void done() {
        // No clock time is later than Long.MAX_VALUE, so isVisible stays false from then on.
        setRatingTime(Long.MAX_VALUE);
    }

    public boolean isVisible() {
        return System.currentTimeMillis() > Options.ratingTime.value();
    }

    public void remindLater() {
        setRatingTime(System.currentTimeMillis() + (24 * HOUR));
    }
}
